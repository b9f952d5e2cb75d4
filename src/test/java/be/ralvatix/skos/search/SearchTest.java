/*
 * Tests for concept lookup and label search. The schemes come from the geo fixture plus three
 * single-concept schemes, "flat", "prefixes" and "suffixes", all loaded by one SkosManager. The
 * tests cover each LabelMatchType on geo, the SkosSearch entry points over one scheme or all
 * schemes, SearchUtil.exactMatch, and how ids of the form scheme_about resolve through aliases,
 * notations and an empty part on either side of the underscore. Lists of ids are compared in place
 * of objects, so the expected orders are part of what is checked.
 */
package be.ralvatix.skos.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.core.Fixtures;
import be.ralvatix.skos.core.SchemeInterface;
import be.ralvatix.skos.core.SkosManager;
import be.ralvatix.skos.html.SkosHtmlManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/** Concept lookup and label search on the schemes of a SkosManager. */
class SearchTest {
	@TempDir
	Path dir;

	SkosManager skosManager;
	ConceptScheme geo;

	@BeforeEach
	void open() throws Exception {
		Fixtures.geo(dir);
		Fixtures.scheme(dir, "flat", "rome", "Rome");
		Fixtures.scheme(dir, "prefixes", "x", "ex-");
		Fixtures.scheme(dir, "suffixes", "y", "-why");
		skosManager = new SkosManager(dir.toString());
		geo = skosManager.getConceptScheme("geo");
	}

	/**
	 * Reduces search results to their ids. The ids from SearchResult already carry the scheme
	 * prefix, as in "geo_paris".
	 */
	List<String> abouts(List<SearchResult> results) {
		List<String> abouts = new ArrayList<String>();
		for (SearchResult aResult : results) {
			abouts.add(aResult.getAbout());
		}
		return abouts;
	}

	/**
	 * The same reduction for concepts, through getScheme_About, so both kinds of result compare
	 * against the same id lists.
	 */
	List<String> abouts(Concept[] concepts) {
		List<String> abouts = new ArrayList<String>();
		for (Concept aConcept : concepts) {
			abouts.add(aConcept.getScheme_About());
		}
		return abouts;
	}

	@Test
	void labelMatchOfEachType() {
		// EXACT ignores case: "PARIS" finds Paris. The "*" wildcard also applies, so "p*s" matches
		// "Paris".
		assertEquals(List.of("geo_paris"), abouts(geo.labelMatch("PARIS", "en", LabelMatchType.EXACT)));
		assertEquals(List.of("geo_paris"), abouts(geo.labelMatch("p*s", "en", LabelMatchType.EXACT)));
		// "c*t" cannot match the label "Paris", so Paris is found here through one of its other
		// labels.
		assertEquals(List.of("geo_paris"), abouts(geo.labelMatch("c*t", "en", LabelMatchType.EXACT)));
		// Three concepts match "*r*", and they come back in the order europe, france, paris.
		assertEquals(List.of("geo_europe", "geo_france", "geo_paris"), abouts(geo.labelMatch("*r*", "en", LabelMatchType.EXACT)));
		assertEquals(List.of("geo_lyon"), abouts(geo.labelMatch("ly", "en", LabelMatchType.STARTS_WITH)));
		assertEquals(List.of("geo_france"), abouts(geo.labelMatch("ance", "en", LabelMatchType.ANYWHERE)));
		// INDEPENDANT_PIECES matches the words in any order within a label.
		assertEquals(List.of("geo_paris"), abouts(geo.labelMatch("city light", "en", LabelMatchType.INDEPENDANT_PIECES)));
		// EVERYTHING ignores the empty text and returns all four geo concepts.
		assertEquals(List.of("geo_europe", "geo_france", "geo_lyon", "geo_paris"),
				abouts(geo.labelMatch("", "en", LabelMatchType.EVERYTHING)));
		// SINGULAR_WORDS lets the plural "lights" match.
		assertEquals(List.of("geo_paris"), abouts(geo.labelMatch("City of lights", "en", LabelMatchType.SINGULAR_WORDS)));
		// SINGULAR_SENTENCES picks out each concept named inside a longer sentence.
		assertEquals(List.of("geo_lyon", "geo_paris"),
				abouts(geo.labelMatch("from Paris to Lyon", "en", LabelMatchType.SINGULAR_SENTENCES)));

		// The query has no accent, yet it matches the French synonym "Ville lumière". The result
		// still reports the English pref label, along with the synonym, its language and the note.
		SearchResult paris = geo.labelMatch("ville lumiere", "en", LabelMatchType.EXACT).get(0);
		assertEquals("Paris", paris.getLabel());
		assertEquals("Ville lumière", paris.getSynonym());
		assertEquals("fr", paris.getSynonymLanguage());
		assertEquals("Capital of France", paris.getNote());
	}

	@Test
	void skosSearchOverSchemes() {
		SkosHtmlManager skosHtmlManager = new SkosHtmlManager(new MockHttpServletRequest(), "en", skosManager, "atlas");
		Concept lyon = skosManager.getScheme_Concept("geo_lyon");
		Concept paris = skosManager.getScheme_Concept("geo_paris");

		// With the first flag true, the prefix "ly" finds Lyon. With it false, the inner "yo"
		// finds Lyon too.
		assertEquals(List.of(lyon), SkosSearch.search(skosHtmlManager, geo, "ly", true, false));
		assertEquals(List.of(lyon), SkosSearch.search(skosHtmlManager, geo, "yo", false, false));
		// A null scheme searches every scheme, and the words still match when given in reversed
		// order.
		assertEquals(List.of(paris), SkosSearch.search(skosHtmlManager, null, "light city", true, true));
		assertEquals(List.of(lyon, paris), SkosSearch.searchSentence(skosHtmlManager, null, "Lyon or Paris"));
		// The unknown scheme "nope" in the array does not stop the search of geo.
		assertEquals(List.of("geo_paris"), abouts(SkosSearch.searchWithResults(skosHtmlManager,
				new SchemeInterface[] { skosManager.openScheme("nope"), geo }, "paris", LabelMatchType.EXACT)));
		// "*" over all schemes gives 7 results: the 4 geo concepts plus the single concept of each
		// of flat, prefixes and suffixes.
		assertEquals(7, SkosSearch.searchWithResults(skosHtmlManager, null, "*", LabelMatchType.STARTS_WITH).size());
		assertEquals(List.of("geo_paris"), abouts(SkosSearch.analyzeSentence(skosHtmlManager, null, "Rome and Paris")));
		// A null html manager or a null text gives null, not an empty list.
		assertNull(SkosSearch.analyzeSentence(null, null, "Paris"));
		assertNull(SkosSearch.searchWithResults(skosHtmlManager, null, null, LabelMatchType.EXACT));
	}

	@Test
	void exactMatchAndMatchingConcepts() {
		Concept paris = skosManager.getScheme_Concept("geo_paris");
		// The spaces around " Paris " are trimmed before matching.
		assertEquals(List.of("geo_paris"), abouts(SearchUtil.exactMatch(Set.of(geo), " Paris ", "en")));

		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		// The unknown id "geo_atlantis" is dropped, and only Paris is returned.
		results.add(new SearchResult("Paris", null, null, null, "geo_paris", 1));
		results.add(new SearchResult("Atlantis", null, null, null, "geo_atlantis", 1));
		assertEquals(List.of(paris), skosManager.getMatchingConcepts(results));
	}

	@Test
	void handlesAliasesNotationsPrefixesSuffixesAndHierarchy() {
		Concept paris = skosManager.getScheme_Concept("geo_paris");
		// The alias "lutece" and the notation id "DDC_944" both resolve to the very same Paris
		// instance.
		assertSame(paris, skosManager.getScheme_Concept("geo_lutece"));
		assertSame(paris, skosManager.getScheme_Concept("DDC_944"));
		// Ids with nothing after the underscore ("x_") or nothing before it ("_y") still resolve
		// to the concepts labelled "ex-" and "-why".
		assertEquals("ex-", skosManager.getScheme_Concept("x_").getPrefLabel("en"));
		assertEquals("-why", skosManager.getScheme_Concept("_y").getPrefLabel("en"));
		assertNull(skosManager.getScheme_Concept("geo_atlantis"));
		// An id with no scheme prefix resolves to nothing.
		assertNull(skosManager.getScheme_Concept("paris"));
		assertEquals(List.of(skosManager.getScheme_Concept("geo_europe")), geo.getHasTopConcept());
		// geo has a single top concept and a depth of 3. A scheme holding one concept counts as
		// depth 1, not 0.
		assertEquals(3, geo.getMaxDepth());
		assertEquals(1, skosManager.getConceptScheme("flat").getMaxDepth());
	}
}
