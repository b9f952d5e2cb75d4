/*
 * Tests for IndexationCounter through MapCounter, whose countUsage reads counts from a map keyed
 * "index/key" and counts its own calls. The setup loads the geo, flat and searches schemes, gives
 * the DDC notation scheme a usage by application "atlas" under index "ddc", and fills the map. The
 * tests check several behaviours. Per-concept counts are cached. Whole-scheme counts can be erased
 * and rebuilt by a CountingThread. CountList keeps each index separate. autoComplete writes an
 * HTML list and returns an empty list for malformed parameters. The select options, available
 * searches and frequency map render from the same counts.
 */
package be.ralvatix.skos.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.core.Count;
import be.ralvatix.skos.core.CountList;
import be.ralvatix.skos.core.Fixtures;
import be.ralvatix.skos.core.NotationScheme;
import be.ralvatix.skos.core.ReferringApplication;
import be.ralvatix.skos.core.SchemeInterface;
import be.ralvatix.skos.core.SchemeUsage;
import be.ralvatix.skos.core.SkosManager;
import be.ralvatix.skos.html.SkosHtmlManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Usage counts of the concepts, and the lists built from them for a web page. */
class UsageTest {

	/** The counter a web application hands in: here its counts come from a map. */
	static class MapCounter extends IndexationCounter {
		/**
		 * A pair missing from the map counts 0. A null index name gives keys starting "null/",
		 * which is how the default counts below are reached.
		 */
		final Map<String, Integer> counts = new HashMap<String, Integer>();
		/**
		 * Lets a test prove that a second insureCounts on the same concept makes no further
		 * countUsage calls.
		 */
		int calls = 0;

		@Override
		public Count countUsage(String indexName, String key) {
			calls++;
			return new Count(indexName, counts.getOrDefault(indexName + "/" + key, 0), null, true);
		}

		@Override
		public Locale getSessionLocale(HttpServletRequest req) {
			return req.getLocale();
		}

		@Override
		public SchemeInterface getDefaultScheme(String indexName) {
			// Every index falls back to geo.
			return skosManager.openScheme("geo");
		}

		@Override
		public String getSearchTypeScheme() {
			// The concepts of the "searches" scheme describe the searches that
			// getAvailableSearches returns.
			return "searches";
		}
	}

	@TempDir
	Path dir;

	SkosManager skosManager;
	ConceptScheme geo;
	MapCounter counter = new MapCounter();

	@BeforeEach
	void open() throws Exception {
		Fixtures.geo(dir);
		Fixtures.scheme(dir, "flat", "rome", "Rome");
		// The concept "2_subject_geo" labelled "Places" comes back as a search with label
		// "Places", list "geo" and input 2.
		Fixtures.scheme(dir, "searches", "2_subject_geo", "Places");
		skosManager = new SkosManager(dir.toString());
		geo = skosManager.getConceptScheme("geo");
		NotationScheme ddc = (NotationScheme) skosManager.getScheme("DDC");
		// Because of this usage, the notation 944 of Paris is counted under index "ddc", which is
		// 5 from the "ddc/944" entry.
		ddc.putSchemeUsage(new SchemeUsage(ddc, "atlas", "ddc"));
		counter.setApplication("atlas");
		counter.setSkosManager(skosManager);
		counter.counts.put("subject/geo_paris", 3);
		counter.counts.put("ddc/944", 5);
		// This "null/" entry is what the default count of Paris reads.
		counter.counts.put("null/geo_paris", 7);
		counter.counts.put("subject/geo_france", 2);
		counter.counts.put("null/geo_france", 2);
	}

	/**
	 * Parameters come as name, value pairs, so an odd count would run past the array. Newlines are
	 * dropped from the response to keep the expected strings on one line.
	 */
	String autoComplete(String... parameters) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addPreferredLocale(Locale.ENGLISH);
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter(parameters[i], parameters[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		counter.autoComplete(request, response);
		return response.getContentAsString().replace("\n", "");
	}

	@Test
	void insureCountsByIndexNotationAndTotalOnce() {
		Concept paris = skosManager.getScheme_Concept("geo_paris");
		// Paris gets subject 3, ddc 5 through its notation, and default 7 from "null/geo_paris".
		ReferringApplication counts = counter.insureCounts(paris);
		assertEquals(3, counts.getCountCount("subject"));
		assertEquals(5, counts.getCountCount("ddc"));
		assertEquals(7, counts.getCountCount("default"));
		int calls = counter.calls;
		// The second call returns the same object, and the call count is unchanged.
		assertSame(counts, counter.insureCounts(paris));
		assertEquals(calls, counter.calls);

		// A concept of flat gets no counts at all.
		assertNull(counter.insureCounts(skosManager.getScheme_Concept("flat_rome")));
		ReferringApplication france = counter.insureCounts(skosManager.getScheme_Concept("geo_france"));
		// France's default count reads 0 even though the map holds 2 under "null/geo_france",
		// while its total is 2.
		assertEquals(0, france.getCountCount("default"));
		assertEquals(2, france.getTotal());
	}

	@Test
	void countsOfWholeSchemesAreErasedAndCountedAgainInAThread() throws Exception {
		counter.insureCounts(geo);
		// After the whole of geo is counted, its total for atlas is 9.
		assertEquals(9, geo.applicationUsageTotal("atlas"));

		// Erasing the counts brings the scheme total back to 0. A single concept is still counted
		// again on demand.
		counter.disCounts();
		assertEquals(0, geo.applicationUsageTotal("atlas"));
		assertEquals(3, counter.insureCounts(skosManager.getScheme_Concept("geo_paris")).getCountCount("subject"));

		CountingThread thread = new CountingThread(counter);
		// join waits for the thread, so the scheme total reads 9 again. The per-application map is
		// keyed by the bare "france", without the scheme prefix.
		thread.start();
		thread.join();
		assertEquals(9, geo.applicationUsageTotal("atlas"));
		assertEquals(2, geo.getConceptReferringApplication("atlas").get("france").getTotal());
	}

	@Test
	void aCountIsSetOnItsOwnIndexBeforeAnIndexStartingWithIt() {
		CountList counts = new CountList();
		counts.add(new Count("subject-geo", 4, null, true));
		counts.add(new Count("subject", 3, null, true));
		counts.setIndex(new String(""), new Count("", 9, null, true)); // an empty index read from a request
		// The entry for the empty index goes to the end of the list, after "subject-geo" and
		// "subject".
		assertEquals(4, counts.getFirst().getCount());
		assertEquals(9, counts.getLast().getCount());

		// Setting "subject" replaces only the exact "subject" entry. The earlier "subject-geo"
		// entry also starts with "subject", yet keeps its 4.
		counts.setIndex("subject", new Count("subject", 5, null, true));
		assertEquals(4, counts.getIndex("subject-geo").getCount());
		assertEquals(5, counts.getIndex("subject").getCount());
	}

	@Test
	void autoCompleteListsTheMatchesWithTheirCounts() throws Exception {
		// The item shows the label, the note and the subject count of 3.
		assertEquals("<UL><LI id=\"geo_paris\">Paris: Capital of France (3)</LI></UL>",
				autoComplete("index", "1_subject", "current", "pa"));
		// "ly" matches Lyon's label, yet without edit mode the list is empty.
		assertEquals("<UL></UL>", autoComplete("index", "1_subject", "current", "ly"));
		// A leading "!" with edit mode and compact gives the bare about "lyon" as id, and no note
		// or count.
		assertEquals("<UL><LI id=\"lyon\">Lyon</LI></UL>",
				autoComplete("index", "1_subject", "current", "!lyon", "mode", "edit", "compact", "yes"));
		// The leading space is accepted. A match through a synonym adds "⇐(en)" and the synonym
		// after the label.
		assertEquals("<UL><LI id=\"geo_paris\">Paris ⇐(en)City of Light: Capital of France (3)</LI></UL>",
				autoComplete("index", "1_subject", "current", " light city"));
		// "0_subject" with list "flat___geo" lists the concepts of both schemes, flat's first. The
		// replaceAll removes three geo rows so that only Rome and Europe are left to compare.
		assertEquals("<UL><LI id=\"flat_rome\">Rome</LI><LI id=\"geo_europe\">Europe</LI></UL>",
				autoComplete("index", "0_subject", "list", "flat___geo", "current", "", "mode", "edit").replaceAll(
						"<LI id=\"geo_(france|lyon|paris)\">[^<]*</LI>", ""));
		// Each case gives an empty list: no digit before the index, no current text, a leading
		// "*", a bare "!", the digit 3, an empty index name, and an unknown list scheme.
		for (String[] early : new String[][] { { "index", "_subject", "current", "pa" }, { "index", "1_subject" },
				{ "index", "1_subject", "current", "*pa" }, { "index", "1_subject", "current", "!" },
				{ "index", "3_subject", "current", "pa" }, { "index", "1_", "current", "pa" },
				{ "index", "1_subject", "list", "nope", "current", "pa" } }) {
			assertEquals("<UL></UL>", autoComplete(early));
		}
	}

	@Test
	void selectOptionsAndAvailableSearches() {
		// With false, only the concepts with subject counts are listed: France 2 and Paris 3. With
		// true, all four geo concepts are listed.
		assertEquals("<OPTION value=\"geo_france\">France (2)</OPTION><OPTION value=\"geo_paris\">Paris (3)</OPTION>",
				counter.selectOptions("1_subject", "geo", "*", "en", false));
		assertEquals(4, counter.selectOptions("1_subject", "geo", "*", "en", true).split("<OPTION").length - 1);

		MockHttpServletRequest request = new MockHttpServletRequest();
		LinkedList<SearchType> searches = counter.getAvailableSearches(request);
		assertEquals("Places", searches.getFirst().getLabel());
		assertEquals("geo", searches.getFirst().getList());
		assertEquals(2, searches.getFirst().getInput());
	}

	@Test
	void frequencyMapRendersTheLabelsLinkedToTheirDisplay() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setContextPath("/atlas");
		SkosHtmlManager skosHtmlManager = new SkosHtmlManager(request, "fr", skosManager, "atlas");
		geo.putDisplay("[root]/show?c=[about]", "fr");
		SchemeUsage subject = geo.getUsage().find("atlas", "subject");
		// Paris is put twice under 3 but shown once. With 1 as the last argument, the row for 2
		// shows only "...". The links use the French display template, with "/atlas" as root.
		subject.putFreqMap(3, skosManager.getScheme_Concept("geo_paris"));
		subject.putFreqMap(3, skosManager.getScheme_Concept("geo_paris"));
		subject.putFreqMap(3, skosManager.getScheme_Concept("geo_lyon"));
		subject.putFreqMap(2, skosManager.getScheme_Concept("geo_france"));

		assertEquals("<li>3: <a href=\"/atlas/show?c=paris\">Paris</a><br/> <a href=\"/atlas/show?c=lyon\">Lyon</a></li>"
				+ "<li>2: ...</li>", subject.freqMapToHtml(skosHtmlManager, 1));
	}
}
