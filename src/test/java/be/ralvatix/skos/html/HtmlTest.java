/*
 * Tests for the HTML helpers. Each test builds small XML concept schemes in a temporary directory,
 * loads them with SkosManager and wraps the manager in a SkosHtmlManager for the application
 * "atlas" with context path "/local". The assertions pin down several behaviours. "[root]" in a
 * URL template becomes the url of the atlas concept in the applications scheme, and placeholders
 * such as [about] and [prefLabel] take fields of the concept or scheme. Statuses and predicates
 * render through the icon or label of the concept with the same name. Term lists render as HTML,
 * RDF and GraphViz text, with right-to-left text wrapped in embedding marks.
 */
package be.ralvatix.skos.html;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.core.Fixtures;
import be.ralvatix.skos.core.Predicate;
import be.ralvatix.skos.core.SkosManager;
import be.ralvatix.skos.core.Term;
import be.ralvatix.skos.core.TermFormat;
import be.ralvatix.skos.core.TermList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/** The URLs, icons and texts that schemes, concepts, statuses and predicates give a page. */
class HtmlTest {
	/**
	 * JUnit gives each test a fresh directory, so every fixture file is written again in open
	 * before SkosManager is built on it.
	 */
	@TempDir
	Path dir;

	SkosManager skosManager;
	SkosHtmlManager skosHtmlManager;

	/**
	 * Builds the XML of one concept. A null icon or label leaves its element out, as for the
	 * Deprecated status, which has a label but no icon. The icon has an empty lang and the label
	 * has lang "en".
	 */
	static String concept(String about, String label, String icon) {
		return "<concept about='" + about + "'>" + (icon == null ? "" : "<icon lang=''>" + icon + "</icon>")
				+ (label == null ? "" : "<prefLabel lang='en'>" + label + "</prefLabel>") + "</concept>";
	}

	/**
	 * Writes two files named after the scheme: a .cfg that sets the type to XML, and the .xml body
	 * with the given concept snippets joined in order.
	 */
	void scheme(String about, String... concepts) throws Exception {
		Fixtures.write(dir, about + ".cfg", "type=XML\n");
		Fixtures.write(dir, about + ".xml", "<conceptScheme about='" + about + "'>" + String.join("", concepts) + "</conceptScheme>");
	}

	@BeforeEach
	void open() throws Exception {
		Fixtures.geo(dir);
		scheme("applications", "<concept about='atlas'><url lang=''>http://atlas.example.org</url></concept>");
		// The label is escaped once inside the XML. The test at the Deprecated assertion expects
		// it back still escaped, followed by a colon.
		scheme("status", concept("Published", "Published", "[root]/published.png"), concept("Deprecated", "Old &lt;gone&gt;", null));
		scheme("roles", concept("prefLabel", "Preferred label", "[root]/label.png"));
		skosManager = new SkosManager(dir.toString());
		MockHttpServletRequest request = new MockHttpServletRequest();
		// This context path only shows up where the application has no concept in the applications
		// scheme, as in the "elsewhere" case below.
		request.setContextPath("/local");
		skosHtmlManager = new SkosHtmlManager(request, "en", skosManager, "atlas");
	}

	@Test
	void adaptedUrlsTakeTheApplicationRootAndTheFieldsOfTheBean() {
		ConceptScheme geo = skosManager.getConceptScheme("geo");
		// Trace for Paris: [about] gives "paris", the local part and not "geo_paris", and
		// [prefLabel] gives "Paris", so the URL ends "show?c=paris&t=Paris".
		geo.putDisplay("[root]/show?c=[about]&t=[prefLabel]", "en");
		geo.putCreate("[root]/new?scheme=[about]", "en");
		geo.putHelp("[root]/help/[about]", "en");
		geo.putIcon("[root]/icons/[about].png", "en");
		// On a concept, putIcon takes the language first and the template second, which is the
		// reverse of the scheme's putIcon just above.
		skosManager.getScheme_Concept("geo_paris").putIcon("en", "[root]/[about].png");

		assertEquals("http://atlas.example.org/show?c=paris&t=Paris",
				geo.getDisplayAdapted(skosHtmlManager, skosManager.getScheme_Concept("geo_paris")));
		assertEquals("http://atlas.example.org/new?scheme=geo", geo.getCreateAdapted(skosHtmlManager));
		assertEquals("http://atlas.example.org/help/geo", geo.getHelpAdapted(skosHtmlManager));
		assertEquals("http://atlas.example.org/icons/geo.png", geo.getIconAdapted(skosHtmlManager));
		assertEquals("http://atlas.example.org/paris.png", skosManager.getScheme_Concept("geo_paris").getIconAdapted(skosHtmlManager));
		// Lyon has no icon, and the expected result is an empty string rather than null.
		assertEquals("", skosManager.getScheme_Concept("geo_lyon").getIconAdapted(skosHtmlManager));
		// "elsewhere" has no concept in the applications scheme, so the root falls back to the
		// request's context path "/local". The instance initializer block sets that path on the
		// anonymous subclass.
		assertEquals("/local", new SkosHtmlManager(new MockHttpServletRequest() {
			{
				setContextPath("/local");
			}
		}, "en", skosManager, "elsewhere").getApplicationRoot("elsewhere"));
	}

	@Test
	void statusesAndPredicatesShowTheIconOrTheLabelOfTheirConcept() {
		// Published has an icon, so it renders as an img whose alt and title are the label
		// followed by a colon.
		assertEquals("<img src=\"http://atlas.example.org/published.png\" alt=\"Published:\" title=\"Published:\"/>",
				Status.Published.toHtml(skosHtmlManager));
		// Deprecated has only a label, so it renders as plain text with a colon and no img.
		assertEquals("Old &lt;gone&gt;:", Status.Deprecated.toHtml(skosHtmlManager));
		// New_Proposed has no concept in the status scheme, so it renders as its bare enum name
		// without a colon.
		assertEquals("New_Proposed", Status.New_Proposed.toHtml(skosHtmlManager));

		// The roles concept "prefLabel" supplies this icon. Unlike the statuses, the predicate
		// label carries no colon.
		assertEquals("<img src=\"http://atlas.example.org/label.png\" alt=\"Preferred label\" title=\"Preferred label\"/>",
				Predicate.Concept_prefLabel.toHtmlIcon(skosHtmlManager));
		assertEquals("http://atlas.example.org/label.png", Predicate.Concept_prefLabel.toHtmlImage(skosHtmlManager));
		// The roles scheme has no altLabel concept, so the enum name is returned in place of an
		// img.
		assertEquals("Concept_altLabel", Predicate.Concept_altLabel.toHtmlIcon(skosHtmlManager));
	}

	@Test
	void termsInHtmlRdfAndGraphVizWithARightToLeftLanguage() {
		TermList terms = new TermList();
		terms.add(new Term("fr", TermFormat.REGULAR, "Paris & Lyon", "INSEE"));
		terms.add(new Term("ar", TermFormat.REGULAR, "باريس", null));
		terms.add(new Term("en", TermFormat.URL, "http://paris.fr", null));

		// The template placeholders are [lang], [text] and [source]. "&" is escaped to "&amp;", a
		// null source gives empty parentheses, Arabic text is wrapped in U+202B and U+202C, and a
		// URL-format term becomes a link with target _blank.
		assertEquals("<li lang=\"fr\">Paris &amp; Lyon (INSEE)</li><li lang=\"ar\">\u202bباريس\u202c ()</li>"
				+ "<li lang=\"en\"><a href=\"http://paris.fr\" target=\"_blank\">http://paris.fr</a> ()</li>",
				terms.toHtml("<li lang=\"[lang]\">[text] ([source])</li>"));
		// In the RDF form, regular terms become element content with xml:lang and no embedding
		// marks. The URL term becomes an empty element carrying rdf:resource.
		assertEquals("<p xml:lang=\"fr\">Paris &amp; Lyon</p><p xml:lang=\"ar\">باريس</p>"
				+ "<p xml:lang=\"en\" rdf:resource=\"http://paris.fr\"/>", terms.toRdfLangValue("p"));
		// With 5 as argument, the two words break at the space. The parts are joined by a literal
		// backslash-n, and each part gets its own pair of embedding marks.
		assertEquals("\u202bمدينة\u202c\\n\u202bباريس\u202c",
				new Term("ar", TermFormat.REGULAR, "مدينة باريس", null).toGraphViz(5));

		TermList urls = new TermList();
		// The url terms of the atlas concept render as links even with the bare "[text]" template.
		urls.addAll(skosManager.getScheme_Concept("applications_atlas").getUrl());
		assertEquals("<a href=\"http://atlas.example.org\" target=\"_blank\">http://atlas.example.org</a>", urls.toHtml("[text]"));
		Concept lyon = skosManager.getScheme_Concept("geo_lyon");
		// Two English pref labels are put, first a regular one and then an HTML one. The test
		// expects only the HTML one in the output, unescaped.
		lyon.putPrefLabel("en", TermFormat.REGULAR, "Vienna", null, null);
		lyon.putPrefLabel("en", TermFormat.HTML, "<i>Wien</i>", null, null);
		assertEquals("<i>Wien</i>", lyon.getPrefLabel().getAllLing("en").toHtml("[text]"));
	}
}
