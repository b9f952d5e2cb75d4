/*
 * Exercises start-up and loading of schemes: a SkosManager is built on a temporary directory of
 * .cfg files and the XML or XSLT sources they name, and concepts are read back by scheme_about
 * keys. Tests cover a missing source file and the labels, relations, aliases and notation schemes
 * of the geo example. Further tests cover the cache written by XSLT loading and reused at the next
 * start, a child JVM under another default charset, the merging of terms, and a round trip through
 * XmlSource.marshall. Schemes written after the manager starts are still found by later lookups,
 * as rel and copy show.
 */
package be.ralvatix.skos.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting a SkosManager and loading XML schemes. */
class SkosManagerTest {
	@TempDir
	Path dir;

	/**
	 * Turns a places document in the urn:places namespace into a conceptScheme named town, one
	 * concept per place, with its id as about and its name as English prefLabel.
	 */
	static final String PLACES_XSLT = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
			+ " xmlns:p='urn:places' exclude-result-prefixes='p'>"
			+ "<xsl:template match='/p:places'><conceptScheme about='town'><xsl:apply-templates/></conceptScheme></xsl:template>"
			+ "<xsl:template match='p:place'><concept about='{@id}'><prefLabel lang='en'><xsl:value-of select='@name'/>"
			+ "</prefLabel></concept></xsl:template></xsl:stylesheet>";

	/**
	 * Builds such a document; each id is the lower-cased name, so places("Paris") gives a place
	 * paris labelled Paris.
	 */
	static String places(String... names) {
		StringBuilder xml = new StringBuilder("<p:places xmlns:p='urn:places'>");
		for (String name : names) {
			xml.append("<p:place id='").append(name.toLowerCase()).append("' name='").append(name).append("'/>");
		}
		return xml.append("</p:places>").toString();
	}

	/**
	 * Collects the abouts of a relation list as a set, so assertions do not depend on order;
	 * SqlSchemesTest uses it too.
	 */
	static Set<String> abouts(List<LocalLinkedConcept> relations) {
		return new HashSet<String>(LocalLinkedConcept.getAbout(new LinkedList<LocalLinkedConcept>(relations)));
	}

	@Test
	void startOpensEveryConfiguredSchemeAndSurvivesAMissingFile() throws Exception {
		Fixtures.geo(dir);
		// broken points at a file that does not exist; the start is expected to go on, log the
		// path and leave broken empty.
		Fixtures.write(dir, "broken.cfg", "type=XML\nfile=" + dir.resolve("missing.xml") + "\n");
		// A -pool.cfg file describes a connection pool rather than a scheme, so it is absent from
		// the list of loaded schemes.
		Fixtures.write(dir, "db-pool.cfg", "url=jdbc:h2:mem:unused\n");
		StringWriter log = Fixtures.captureLog();

		SkosManager skosManager = new SkosManager(dir.toString());

		List<String> loaded = new LinkedList<String>();
		for (ConceptScheme aScheme : skosManager.getConceptSchemes()) {
			loaded.add(aScheme.getAbout());
		}
		assertEquals(List.of("broken", "geo"), loaded);
		assertEquals(0, skosManager.getConceptScheme("broken").getSize());
		assertTrue(log.toString().contains("missing.xml"), log.toString());
		assertEquals(4, skosManager.getConceptScheme("geo").getSize());

		// An about with no configuration gives a NoScheme, and it is kept: the next getScheme
		// returns that same object.
		NoScheme nope = skosManager.openScheme("nope");
		assertEquals(NoScheme.class, nope.getClass());
		assertSame(nope, skosManager.getScheme("nope"));
	}

	@Test
	void xmlSchemeGivesLabelsRelationsAliasesNotationsAndUsage() throws Exception {
		Fixtures.geo(dir);
		SkosManager skosManager = new SkosManager(dir.toString());
		ConceptScheme geo = skosManager.getConceptScheme("geo");

		assertEquals("Lieux", geo.getTitle("fr"));
		Concept paris = skosManager.getScheme_Concept("geo_paris");
		assertEquals("Paris", paris.getPrefLabel("fr"));
		assertEquals("Ville lumière", paris.getAltLabel().getAllLing("fr").getFirst().getValue());
		assertEquals("Capital of geo_france", paris.getScopeNote("en"));
		// lutece is an alias and DDC_944 a notation of paris; both keys lead to the one concept
		// object.
		assertSame(paris, skosManager.getScheme_Concept("geo_lutece"));
		assertSame(paris, skosManager.getScheme_Concept("DDC_944"));
		assertEquals("Dewey Decimal Classification", skosManager.getScheme("DDC").getTitle("en"));
		assertEquals(Set.of("paris", "lyon"), abouts(skosManager.getScheme_Concept("geo_france").getNarrower()));
		assertEquals(Set.of("paris"), abouts(skosManager.getScheme_Concept("geo_lyon").getRelated()));
		// geo declares its use by the atlas application in the subject role.
		assertEquals("subject", geo.getUsage().getApplicationUsage("atlas").getFirst().getRole());

		// rel is written after the manager started; the lookups of rel_c and rel_d below still
		// find it.
		Fixtures.write(dir, "rel.cfg", "type=XML\n");
		Fixtures.write(dir, "rel.xml", "<conceptScheme about='rel'><concept about='a-b'/><concept about='c'><related>a-b</related>"
				+ "</concept><concept about='d'><broader>a-b</broader></concept></conceptScheme>");
		// The dash of a-b in the source shows up as an underscore in the about of the relation.
		assertEquals(Set.of("a_b"), abouts(skosManager.getScheme_Concept("rel_c").getRelated()));
		assertEquals(Set.of("a_b"), abouts(skosManager.getScheme_Concept("rel_d").getBroader()));

		// Reloading returns the same scheme object; afterwards geo still has one notation scheme
		// and DDC_944 leads to the reloaded paris.
		assertSame(geo, skosManager.reloadScheme("geo"));
		assertEquals(1, geo.getNotation().size());
		assertSame(geo.getConcept("paris"), skosManager.getScheme_Concept("DDC_944"));
	}

	@Test
	void xsltWritesTheCacheThatTheNextOpenReadsAndReloadReadsTheSourceAgain() throws Exception {
		Fixtures.write(dir, "places.xslt", PLACES_XSLT);
		// An xslt key makes the loader transform the source first; town-cache.xml is the result
		// kept next to it.
		Fixtures.write(dir, "town.cfg", "type=XML\nxslt=" + dir.resolve("places.xslt") + "\n");
		Fixtures.write(dir, "town.xml", places("Paris"));
		// chunked uses the same stylesheet with a chunk setting naming the place element; both
		// places must still come through.
		Fixtures.write(dir, "chunked.cfg", "type=XML\nxslt=" + dir.resolve("places.xslt") + "\nchunk=p:place\n");
		Fixtures.write(dir, "chunked.xml", places("Paris", "Lyon"));

		SkosManager first = new SkosManager(dir.toString());
		assertEquals("Paris", first.getScheme_Concept("town_paris").getPrefLabel("en"));
		assertEquals("Lyon", first.getScheme_Concept("chunked_lyon").getPrefLabel("en"));
		assertTrue(Files.exists(dir.resolve("town-cache.xml")));

		// With the source gone, the second manager is expected to read town from its cache, one
		// concept.
		Files.delete(dir.resolve("town.xml"));
		SkosManager second = new SkosManager(dir.toString());
		ConceptScheme town = second.getConceptScheme("town");
		assertEquals(1, town.getSize());

		// reloadScheme reads the source again, not the cache, so Lille appears in the same scheme
		// object.
		Fixtures.write(dir, "town.xml", places("Paris", "Lille"));
		assertSame(town, second.reloadScheme("town"));
		assertEquals("Lille", town.getConcept("lille").getPrefLabel("en"));

		// torn's stylesheet stops with a terminating xsl:message on lyon, so its first load fails
		// midway. After the stylesheet is restored, the next start must give Lyon, so what the
		// failed run left must not be taken as a complete cache.
		Fixtures.write(dir, "torn.xslt", PLACES_XSLT.replace("<xsl:value-of select='@name'/>",
				"<xsl:if test='@id=\"lyon\"'><xsl:message terminate='yes'>cut</xsl:message></xsl:if><xsl:value-of select='@name'/>"));
		Fixtures.write(dir, "torn.cfg", "type=XML\nxslt=" + dir.resolve("torn.xslt") + "\n");
		Fixtures.write(dir, "torn.xml", places("Paris", "Lyon"));
		new SkosManager(dir.toString());
		Fixtures.write(dir, "torn.xslt", PLACES_XSLT);
		assertEquals("Lyon", new SkosManager(dir.toString()).getScheme_Concept("torn_lyon").getPrefLabel("en"));
	}

	@Test
	void xsltCacheIsReadBackAsUtf8WhateverTheDefaultCharset() throws Exception {
		Fixtures.write(dir, "places.xslt", PLACES_XSLT);
		Fixtures.write(dir, "town.cfg", "type=XML\nxslt=" + dir.resolve("places.xslt") + "\n");
		Fixtures.write(dir, "town.xml", "<p:places xmlns:p='urn:places'><p:place id='pale' name='Pâle'/></p:places>");
		// Runs the example program in a separate JVM whose default charset is ISO-8859-1 while
		// stdout is UTF-8. The label Pâle must survive the trip through the cache. The Surefire
		// class path is used when set, else the plain one.
		Process example = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dfile.encoding=ISO-8859-1", "-Dsun.stdout.encoding=UTF-8", "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"example/Example.java", dir.toString(), "town_pale", "-").redirectErrorStream(true).start();
		// Output is decoded as UTF-8 to match the child's stdout encoding, and it is passed as the
		// failure message of both checks.
		String output = new String(example.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, example.waitFor(), output);
		assertTrue(output.contains("label \"Pâle\""), output);
	}

	@Test
	void termsOfTheSameSourceAreEqualAndATermWithoutValueIsNotMerged() {
		// Terms built from the same four arguments are equal.
		assertEquals(new Term("en", null, "Paris", "X"), new Term("en", null, "Paris", "X"));
		TermList labels = new TermList();
		labels.setLing("en", "Paris", null);
		TermList merged = new TermList();
		// The valueless fr term comes first in merged, yet after the merge the first label is City
		// of Light, so that term did not come through ahead of it.
		Term withoutValue = new Term();
		withoutValue.setLang("fr");
		merged.add(withoutValue);
		merged.add(new Term("en", null, "City of Light", null));
		labels.mergeUnique(merged);
		assertEquals("City of Light", labels.getFirst().getValue());
	}

	@Test
	void marshalledSchemeLoadsBackTheSameConcepts() throws Exception {
		Fixtures.geo(dir);
		SkosManager skosManager = new SkosManager(dir.toString());
		// geo is written out as XML and read back as a new scheme copy, through a cfg written
		// after the manager started.
		XmlSource.marshall(skosManager.getConceptScheme("geo"), dir.resolve("copy.xml").toString());
		Fixtures.write(dir, "copy.cfg", "type=XML\n");

		ConceptScheme copy = skosManager.getConceptScheme("copy");
		assertEquals(4, copy.getSize());
		// Each concept of geo must have the same labels and scope notes in the copy.
		for (Concept original : skosManager.getConceptScheme("geo").getConcept()) {
			Concept read = copy.getConcept(original.getAbout());
			assertEquals(original.getLabel(), read.getLabel());
			assertEquals(original.getScopeNote(), read.getScopeNote());
		}
	}
}
