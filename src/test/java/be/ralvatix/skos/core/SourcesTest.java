/*
 * Covers the schemes that do not read XML files: SPARQL against an embedded Fuseki server, FILES
 * over a directory tree, ENUM over a Java enum, and RDF/XML fed through SkosRdfHandler. One Fuseki
 * server with an in-memory dataset serves the whole class on a free loopback port and is stopped
 * at the end. Each test writes its own cfg files into a fresh temporary directory and builds a
 * SkosManager over them.
 */
package be.ralvatix.skos.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.skos.rdf.SkosRdfHandler;

import org.apache.jena.fuseki.main.FusekiServer;
import org.apache.jena.query.Dataset;
import org.apache.jena.query.DatasetFactory;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrdf.rio.rdfxml.RDFXMLParser;

/** SPARQL, files and enum schemes, and the RDF handler. */
class SourcesTest {
	static final String PREFIXES = "PREFIX skos: <http://www.w3.org/2004/02/skos/core#> ";
	static FusekiServer fuseki;

	@TempDir
	Path dir;

	@BeforeAll
	static void startFuseki() {
		// Transactional in-memory data: paris has two French prefLabels, a scope note, a broader,
		// an exactMatch and a related lyon; lyon's label has no language tag.
		Dataset dataset = DatasetFactory.createTxnMem();
		RDFParser.fromString("@prefix skos: <http://www.w3.org/2004/02/skos/core#> . @prefix sp: <http://example.org/sp/> ."
				+ " sp:france a skos:Concept ; skos:prefLabel \"France\"@fr ."
				+ " sp:paris a skos:Concept ; skos:prefLabel \"Paris\"@fr , \"Lutèce\"@fr ; skos:scopeNote \"Capitale\"@fr ;"
				+ " skos:broader sp:france ; skos:exactMatch <http://example.org/geo/paris> ; skos:related sp:lyon ."
				+ " sp:lyon a skos:Concept ; skos:prefLabel \"Lyon\" .", Lang.TURTLE).parse(dataset);
		// Port 0 takes any free port; the test reads it back with getPort when writing the pool
		// cfg.
		fuseki = FusekiServer.create().loopback(true).port(0).add("/skos", dataset).build().start();
	}

	@AfterAll
	static void stopFuseki() {
		fuseki.stop();
	}

	@Test
	void sparqlSchemeReadsLabelsRelationsAndMatchesToOtherSchemes() throws Exception {
		Fixtures.geo(dir);
		// Defines the pool named fuseki; its url is the query endpoint of the /skos dataset.
		Fixtures.write(dir, "fuseki-pool.cfg", "url=http://127.0.0.1:" + fuseki.getPort() + "/skos/query\n");
		// namespace is cut from URIs, so sp:paris becomes paris. ORDER BY DESC puts Paris before
		// Lutèce, so Paris is taken as the prefLabel and Lutèce as the altLabel. The bound lang nl
		// only shows on lyon, whose literal carries no tag, while paris keeps fr.
		Fixtures.write(dir, "atlas.cfg", "type=SPARQL\npool=fuseki\nnamespace=http://example.org/sp/\nprefix=atlas_\ntitle-fr=Lieux\n"
				+ "labels=" + PREFIXES + "SELECT ?about ?label ?note ?lang ?status WHERE { ?about skos:prefLabel ?label"
				+ " OPTIONAL { ?about skos:scopeNote ?note } BIND(\"nl\" AS ?lang) BIND(\"draft\" AS ?status) } ORDER BY DESC(?label)\n"
				+ "broaders=" + PREFIXES + "SELECT ?about ?broader WHERE { ?about skos:broader ?broader }\n"
				+ "related=" + PREFIXES + "SELECT ?about ?related WHERE { ?about skos:related ?related }\n"
				+ "exactmatches=" + PREFIXES + "SELECT ?about ?exactmatch WHERE { ?about skos:exactMatch ?exactmatch }\n");
		// spbad holds an invalid labels query; its scheme is expected to keep an error that quotes
		// it.
		Fixtures.write(dir, "spbad.cfg", "type=SPARQL\npool=fuseki\nlabels=SELECT nothing at all\n");
		SkosManager skosManager = new SkosManager(dir.toString());

		Concept paris = skosManager.getScheme_Concept("atlas_paris");
		assertEquals("Paris", paris.getPrefLabel("fr"));
		assertEquals("Lutèce", paris.getAltLabel().getFirst().getValue());
		assertEquals("Capitale", paris.getScopeNote("fr"));
		assertEquals("Lyon", skosManager.getScheme_Concept("atlas_lyon").getPrefLabel().getAllLing("nl").getFirst().getValue());
		assertEquals("france", paris.getBroader().getFirst().getAbout());
		assertEquals("paris", skosManager.getScheme_Concept("atlas_lyon").getRelated().getFirst().getAbout());
		assertEquals("geo_paris", paris.getExactMatch().getFirst().getAbout());
		assertTrue(skosManager.getConceptScheme("spbad").getErrors().getFirst().contains("SELECT nothing at all"));

		// After the reload paris still has one altLabel, so Lutèce is not added a second time.
		skosManager.reloadScheme("atlas");
		assertEquals(1, skosManager.getScheme_Concept("atlas_paris").getAltLabel().size());
	}

	@Test
	void filesSchemeHasAConceptPerFileOfTheExtension() throws Exception {
		// Three .txt files count and the .md one does not; readme.txtx.txt still counts as txt.
		Fixtures.write(dir, "docs/readme.txt", "read me");
		Fixtures.write(dir, "docs/sub/notes.txt", "notes");
		Fixtures.write(dir, "docs/skip.md", "skipped");
		Fixtures.write(dir, "docs/readme.txtx.txt", "the extension is cut at its last occurrence");
		Fixtures.write(dir, "files.cfg", "type=FILES\nextension=txt\ndirectory=" + dir.resolve("docs") + "\n");
		SkosManager skosManager = new SkosManager(dir.toString());

		assertEquals(3, skosManager.getConceptScheme("files").getSize());
		// The about joins the relative folder and the base name with a double underscore:
		// sub/notes.txt gives sub__notes, labelled notes (sub/).
		Concept notes = skosManager.getScheme_Concept("files_sub__notes");
		assertEquals("notes (sub/)", notes.getPrefLabel(""));
		assertEquals(dir.resolve("docs/sub/notes.txt").toString(), notes.getUrl(""));
		// The scope note is expected to end in GMT.
		assertTrue(notes.getScopeNote("").endsWith("GMT"));
	}

	@Test
	void enumSchemeHasAConceptPerConstantAndAMissingClassLoadsNothing() throws Exception {
		// Status is an enum on the class path, while NoSuchEnum is not, so its scheme must load
		// empty with a logged message.
		Fixtures.write(dir, "status.cfg", "type=ENUM\nclass=be.ralvatix.rdf.changes.Status\n");
		Fixtures.write(dir, "none.cfg", "type=ENUM\nclass=be.ralvatix.NoSuchEnum\n");
		StringWriter log = Fixtures.captureLog();
		SkosManager skosManager = new SkosManager(dir.toString());

		// getStatus is the scheme built from Status, one concept per constant, with the qualified
		// constant name as url.
		assertEquals(Status.values().length, skosManager.getStatus().getSize());
		assertEquals("be.ralvatix.rdf.changes.Status.Published",
				skosManager.getScheme_Concept(Status.Published.getScheme_About()).getUrl(""));
		assertEquals(0, skosManager.getConceptScheme("none").getSize());
		assertTrue(log.toString().contains("be.ralvatix.NoSuchEnum does not exist"));
	}

	@Test
	void rdfHandlerOpensTheConceptSchemesOfAnRdfDocument() throws Exception {
		// The manager starts before geo is copied in, so geo's four concepts can only come from it
		// being opened when the handler meets the ConceptScheme below.
		SkosManager skosManager = new SkosManager(dir.toString());
		Fixtures.geo(dir);
		SkosRdfHandler handler = new SkosRdfHandler();
		handler.setSkosManager(skosManager);
		RDFXMLParser parser = new RDFXMLParser();
		parser.setRDFHandler(handler);

		// The untyped description comes first and must not stop the parse.
		parser.parse(new StringReader("<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:skos='http://www.w3.org/2004/02/skos/core#'><rdf:Description rdf:about='http://example.org/note'>"
				+ "<skos:note>untyped</skos:note></rdf:Description><skos:ConceptScheme rdf:about='http://example.org/geo'>"
				+ "<skos:prefLabel>Places</skos:prefLabel></skos:ConceptScheme></rdf:RDF>"), "http://example.org/");

		assertEquals(4, skosManager.getScheme("geo").getSize());
	}
}
