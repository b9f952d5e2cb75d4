/*
 * Tests the database-backed schemes (SQL and DYNAMIC) and the TEXT scheme, which reads the same
 * query columns from tab-delimited files. One in-memory H2 database is filled once for the class
 * and closed after all tests; since its tables are shared, a test that drops or changes one does
 * so for the tests after it. The SQL tests write a pool cfg naming driver, url and credentials,
 * then scheme cfgs that name the pool and hold one query per kind of data, and build a SkosManager
 * over the directory.
 */
package be.ralvatix.skos.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import be.ralvatix.skos.search.LabelMatchType;
import be.ralvatix.skos.search.SearchResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SQL, dynamic SQL and text-table schemes, on an in-memory H2 database through SqlPool. */
class SqlSchemesTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive until the JVM ends, so
	 * connections the pool opens later see the tables filled here.
	 */
	static final String URL = "jdbc:h2:mem:skos;DB_CLOSE_DELAY=-1";
	static Connection db;

	@TempDir
	Path dir;

	@BeforeAll
	static void fillDatabase() throws Exception {
		db = DriverManager.getConnection(URL, "sa", "");
		Statement stmt = db.createStatement();
		stmt.execute("CREATE TABLE terms(about VARCHAR(20), label_en VARCHAR(50), label_fr VARCHAR(50), note_en VARCHAR(99), status VARCHAR(20))");
		// france is the only row with a note and a status; the other rows leave both NULL.
		stmt.execute("INSERT INTO terms VALUES ('europe','Europe','Europe',NULL,NULL), ('france','France','France','A country','Published'),"
				+ " ('paris','Paris','Paris',NULL,NULL), ('lyon','Lyon','Lyon',NULL,NULL)");
		stmt.execute("CREATE TABLE notes(about VARCHAR(20), lang VARCHAR(5), note VARCHAR(99), qual VARCHAR(20))");
		// The qual values differ in case and spacing, ' Definition ' against 'definition'; the
		// test expects both notes as definitions.
		stmt.execute("INSERT INTO notes VALUES ('paris','en','The capital',' Definition '), ('paris','fr','La capitale','definition')");
		stmt.execute("CREATE TABLE aliases(about VARCHAR(20), alias VARCHAR(20))");
		stmt.execute("INSERT INTO aliases VALUES ('paris','lutece')");
		stmt.execute("CREATE TABLE alternates(about VARCHAR(20), lang VARCHAR(5), alternate VARCHAR(50))");
		stmt.execute("INSERT INTO alternates VALUES ('paris','fr','Ville lumière')");
		stmt.execute("CREATE TABLE broaders(about VARCHAR(20), broader VARCHAR(20))");
		// paris's broader is written with the thes_ prefix and the others without; both forms must
		// end in france's narrower list.
		stmt.execute("INSERT INTO broaders VALUES ('france','europe'), ('paris','thes_france'), ('lyon','france')");
		stmt.execute("CREATE TABLE matches(about VARCHAR(20), exactmatch VARCHAR(20))");
		stmt.execute("INSERT INTO matches VALUES ('paris','geo_paris')");
		stmt.execute("CREATE TABLE collections(about VARCHAR(20), collection VARCHAR(20))");
		stmt.execute("INSERT INTO collections VALUES ('paris','capitals')");
		stmt.execute("CREATE TABLE udc(about VARCHAR(20), notation VARCHAR(20))");
		// france gets notation 944 and paris 913, so UDC_944 leads to france and UDCD_913 to
		// paris.
		stmt.execute("INSERT INTO udc VALUES ('france','944'), ('paris','913')");
		stmt.execute("CREATE TABLE vterms(about VARCHAR(20), label VARCHAR(20))");
		stmt.execute("INSERT INTO vterms VALUES ('rome','Rome')");
	}

	@AfterAll
	static void closeDatabase() throws Exception {
		db.close();
	}

	/**
	 * Defines the pool named h2 that scheme cfgs refer to with pool=h2.
	 */
	void pool() throws Exception {
		Fixtures.write(dir, "h2-pool.cfg", "driver=org.h2.Driver\nurl=" + URL + "\nusername=sa\npassword=\n");
	}

	@Test
	void sqlSchemeReadsEveryQuery() throws Exception {
		pool();
		// The labels query also gives a label-fr column for the French label. notations names the
		// UDC scheme, whose own query and title follow.
		Fixtures.write(dir, "thes.cfg", "type=SQL\npool=h2\ntitle-en=Thesaurus\ntitle-fr=Thesaurus\n"
				+ "labels=SELECT about, 'en' AS lang, label_en AS label, note_en AS note, status, label_fr AS \"label-fr\" FROM terms\n"
				+ "notes=SELECT about, lang, note, qual FROM notes\n"
				+ "aliasses=SELECT about, alias FROM aliases\n"
				+ "alternates=SELECT about, lang, alternate FROM alternates\n"
				+ "broaders=SELECT about, broader FROM broaders\n"
				+ "exactmatches=SELECT about, exactmatch FROM matches\n"
				+ "collections=SELECT about, collection FROM collections\n"
				+ "notations=UDC\nUDC=SELECT about, notation FROM udc\ntitle.UDC-en=Universal Decimal Classification\n");
		SkosManager skosManager = new SkosManager(dir.toString());

		Concept paris = skosManager.getScheme_Concept("thes_paris");
		assertEquals("Paris", paris.getPrefLabel("fr"));
		// Both notes came through as definitions, one per language.
		assertEquals("La capitale", paris.getDefinition().getLing(null, "fr"));
		assertEquals("The capital", paris.getDefinition().getLing(null, "en"));
		assertSame(paris, skosManager.getScheme_Concept("thes_lutece"));
		assertEquals("Ville lumière", paris.getAltLabel().getFirst().getValue());
		assertEquals("geo_paris", paris.getExactMatch().getFirst().getAbout());
		assertEquals("capitals", paris.getCollection().getFirst());
		Concept france = skosManager.getScheme_Concept("thes_france");
		assertEquals("A country", france.getScopeNote("en"));
		// The status column of france lands on its first prefLabel.
		assertEquals("Published", france.getPrefLabel().getFirst().getStatus());
		// france's narrower list is built from the broaders rows that point at it, paris and lyon.
		assertEquals(Set.of("paris", "lyon"), SkosManagerTest.abouts(france.getNarrower()));
		assertSame(france, skosManager.getScheme_Concept("UDC_944"));
		assertEquals("Universal Decimal Classification", skosManager.getScheme("UDC").getTitle("en"));
	}

	@Test
	void versionedSchemeIsReadFromItsCacheOnTheNextStart() throws Exception {
		// A pool of a single connection, shared by vthes and cthes.
		Fixtures.write(dir, "single-pool.cfg", "driver=org.h2.Driver\nurl=" + URL + "\nusername=sa\nmaxconnections=1\nmaxwait=100\n");
		// version runs a query whose value names the cache file: 'v 1' becomes v_1 in
		// vthes-cache-v_1.xml.
		Fixtures.write(dir, "vthes.cfg", "type=SQL\npool=single\ntitle-en=Cities\nversion=SELECT 'v 1' AS version\n"
				+ "labels=SELECT about, label FROM vterms\naliasses=SELECT 'rome' AS about, 'roma' AS alias\n");
		// An explicit cache path gets the version put before .xml: cities.xml becomes
		// cities-v_1.xml.
		Fixtures.write(dir, "cthes.cfg", "type=SQL\npool=single\nversion=SELECT 'v 1' AS version\nlabels=SELECT about, label FROM vterms\n"
				+ "cache=" + dir.resolve("cities.xml") + "\n");
		new SkosManager(dir.toString());
		assertTrue(Files.exists(dir.resolve("vthes-cache-v_1.xml")));
		assertTrue(Files.exists(dir.resolve("cities-v_1.xml")));

		// With vterms dropped, the next starts can only get Rome, and vthes's alias roma, from the
		// versioned caches.
		db.createStatement().execute("DROP TABLE vterms");
		assertEquals("Rome", new SkosManager(dir.toString()).getScheme_Concept("vthes_rome").getPrefLabel("en"));
		assertEquals("Rome", new SkosManager(dir.toString()).getScheme_Concept("cthes_rome").getPrefLabel("en"));
		assertEquals("Rome", new SkosManager(dir.toString()).getScheme_Concept("vthes_roma").getPrefLabel("en"));
	}

	@Test
	void reloadGivesWhatTheDatabaseHoldsNow() throws Exception {
		pool();
		Statement stmt = db.createStatement();
		// rterms is this test's own table: rome has an alternate and oslo has none.
		stmt.execute("CREATE TABLE rterms(about VARCHAR(20), label VARCHAR(20), alternate VARCHAR(20))");
		stmt.execute("INSERT INTO rterms VALUES ('rome','Rome','Roma'), ('oslo','Oslo',NULL)");
		Fixtures.write(dir, "rthes.cfg", "type=SQL\npool=h2\nlabels=SELECT about, label FROM rterms\n"
				+ "alternates=SELECT about, alternate FROM rterms WHERE alternate IS NOT NULL\n");
		SkosManager skosManager = new SkosManager(dir.toString());
		ConceptScheme rthes = skosManager.getConceptScheme("rthes");
		assertEquals(2, rthes.getSize());

		// With oslo deleted and every alternate cleared, the reload must drop both oslo and Roma
		// in the same scheme object rather than add to what was loaded.
		stmt.execute("DELETE FROM rterms WHERE about = 'oslo'");
		stmt.execute("UPDATE rterms SET alternate = NULL");
		assertSame(rthes, skosManager.reloadScheme("rthes"));
		assertEquals(1, rthes.getSize());
		assertTrue(rthes.getConcept("rome").getAltLabel().isEmpty());
	}

	@Test
	void dynamicSchemeReadsConceptsOnDemandIntoABoundedCache() throws Exception {
		pool();
		// Each query takes the about as parameter; cachesize=2 bounds the concepts kept in memory,
		// size counts terms without loading them, and match takes a LIKE pattern.
		Fixtures.write(dir, "dyn.cfg", "type=DYNAMIC\npool=h2\ncachesize=2\ntitle-en=Places\n"
				+ "size=SELECT COUNT(*) AS size FROM terms\n"
				+ "about=SELECT about FROM terms WHERE about = ?\n"
				+ "labels=SELECT 'en' AS lang, label_en AS label, 'draft' AS status FROM terms WHERE about = ?\n"
				+ "broaders=SELECT broader FROM broaders WHERE about = ?\n"
				+ "match=SELECT about, label_en AS match, 'en' AS lang FROM terms WHERE label_en LIKE ?\n"
				+ "notations=UDCD\nUDCD=SELECT notation FROM udc WHERE about = ?\nUDCD.find=SELECT about FROM udc WHERE notation = ?\n");
		SkosManager skosManager = new SkosManager(dir.toString());
		DynamicScheme dyn = (DynamicScheme) skosManager.getConceptScheme("dyn");

		assertEquals(4, dyn.getSize());
		// Nothing is read until a concept is asked for.
		assertEquals(0, dyn.getConceptInMemory().size());
		Concept lyon = dyn.getConcept("lyon");
		assertEquals("Lyon", lyon.getPrefLabel("en"));
		assertEquals("france", lyon.getBroader().getFirst().getAbout());
		// A second lookup returns the object already in memory.
		assertSame(lyon, dyn.getConcept("lyon"));
		dyn.getConcept("europe");
		dyn.getConcept("france");
		// With europe and france read after lyon, only two of the three stay in memory.
		assertEquals(2, dyn.getConceptInMemory().size());
		// An about missing from terms gives null.
		assertNull(dyn.getConcept("nowhere"));
		Concept rome = new Concept();
		rome.setAbout("rome");
		// setConcept replaces the in-memory concepts by the given list.
		dyn.setConcept(List.of(rome));
		assertEquals(List.of(rome), dyn.getConceptInMemory());

		// Results carry the scheme-qualified about, dyn_paris, and the matched label.
		ArrayList<SearchResult> starting = dyn.labelMatch("Par", "en", LabelMatchType.STARTS_WITH);
		assertEquals("dyn_paris", starting.get(0).getAbout());
		assertEquals("Paris", starting.get(0).getLabel());
		// ANYWHERE with r matches Europe, France and Paris, three of the four labels; Lyon has no
		// r.
		assertEquals(3, dyn.labelMatch("r", "en", LabelMatchType.ANYWHERE).size());
		// In EXACT mode the star stands for any run of characters, so L*n matches Lyon.
		assertEquals("dyn_lyon", dyn.labelMatch("L*n", "en", LabelMatchType.EXACT).get(0).getAbout());
		// INDEPENDANT_PIECES matches when both pieces, ar and is, occur in the label, as in Paris.
		assertEquals("dyn_paris", dyn.labelMatch("ar is", "en", LabelMatchType.INDEPENDANT_PIECES).get(0).getAbout());
		// UDCD_913 is found through the UDCD.find query, which looks the about up by notation.
		assertEquals("paris", skosManager.getScheme_Concept("UDCD_913").getAbout());

		// Reload empties the memory cache, so lyon is read again as a new object.
		assertSame(dyn, skosManager.reloadScheme("dyn"));
		assertEquals(0, dyn.getConceptInMemory().size());
		assertNotSame(lyon, dyn.getConcept("lyon"));
	}

	@Test
	void textSchemeReadsTheTablesOfTheSqlQueries() throws Exception {
		// The TEXT scheme txt reads txt-<kind>.txt files next to its cfg, each with a header row
		// of column names.
		Fixtures.write(dir, "txt.cfg", "type=TEXT\ntitle-en=Places\ntitle-fr=Lieux\n");
		// A quoted value is unquoted and a doubled quote inside stands for one, so La ""capitale""
		// gives La "capitale"; the france row has fewer fields than the header.
		Fixtures.write(dir, "txt-labels.txt", "about\tlang\tlabel\tlabel-fr\tnote-fr\n"
				+ "france\ten\tFrance\tFrance\n\"paris\"\ten\tParis\tParis\tLa \"\"capitale\"\"\n");
		// The qual history makes this note a history note.
		Fixtures.write(dir, "txt-notes.txt", "about\tnote\tqual\nparis\tCapital since 987\thistory\n");
		Fixtures.write(dir, "txt-broaders.txt", "about\tbroader\nparis\ttxt_france\n");
		Fixtures.write(dir, "txt-alternates.txt", "about\tlang\talternate\nparis\tfr\tVille lumière\n");
		// The aliasses file names its column origin rather than alias, so the scheme records an
		// error for it.
		Fixtures.write(dir, "txt-aliasses.txt", "about\torigin\nparis\tlutece\n");
		SkosManager skosManager = new SkosManager(dir.toString());

		Concept paris = skosManager.getScheme_Concept("txt_paris");
		assertEquals("La \"capitale\"", paris.getScopeNote("fr"));
		assertEquals("Capital since 987", paris.getHistoryNote().getFirst().getValue());
		assertEquals("Ville lumière", paris.getAltLabel().getFirst().getValue());
		assertEquals("paris", skosManager.getScheme_Concept("txt_france").getNarrower().getFirst().getAbout());
		assertTrue(skosManager.getConceptScheme("txt").getErrors().getFirst()
				.contains("\"alias\" field is not in the tab-delimited file"));

		// With prefix=ex: the abouts drop it, so ex:a becomes a, and the broader of b becomes a
		// narrower of a.
		Fixtures.write(dir, "ptxt.cfg", "type=TEXT\nprefix=ex:\n");
		Fixtures.write(dir, "ptxt-labels.txt", "about\tlabel\tstatus\nex:a\tA\tdraft\nex:b\tB\t\n");
		Fixtures.write(dir, "ptxt-broaders.txt", "about\tbroader\nex:b\tex:a\n");
		assertEquals("a", skosManager.getScheme_Concept("ptxt_b").getBroader().getFirst().getAbout());
		assertEquals("b", skosManager.getScheme_Concept("ptxt_a").getNarrower().getFirst().getAbout());
	}

	@Test
	void aWrongQueryIsReportedAndAMissingPoolLoadsNothing() throws Exception {
		pool();
		// bad has a working labels query and a broaders query on a missing table; the labels still
		// load, and the error names the table in H2's upper case, NOWHERE.
		Fixtures.write(dir, "bad.cfg", "type=SQL\npool=h2\ntitle-en=Bad\n"
				+ "labels=SELECT about, label_en AS label FROM terms\nbroaders=SELECT about, parent FROM nowhere\n");
		// No absent-pool.cfg exists, so nopool and nodyn load nothing, and nodyn records one
		// error.
		Fixtures.write(dir, "nopool.cfg", "type=SQL\npool=absent\nlabels=SELECT about, label_en AS label FROM terms\n");
		Fixtures.write(dir, "nodyn.cfg", "type=DYNAMIC\npool=absent\ncachesize=5\nsize=SELECT 1 AS size\n");
		// lax gives every label the status draft and still loads all four terms.
		Fixtures.write(dir, "lax.cfg", "type=SQL\npool=h2\nlabels=SELECT about, label_en AS label, 'draft' AS status FROM terms\n");
		SkosManager skosManager = new SkosManager(dir.toString());

		ConceptScheme bad = skosManager.getConceptScheme("bad");
		assertEquals(4, bad.getSize());
		assertTrue(bad.getErrors().getFirst().contains("NOWHERE"), bad.getErrors().toString());
		assertEquals(0, skosManager.getConceptScheme("nopool").getSize());
		assertEquals(4, skosManager.getConceptScheme("lax").getSize());
		assertEquals(0, skosManager.getConceptScheme("nodyn").getSize());
		assertEquals(1, skosManager.getConceptScheme("nodyn").getErrors().size());
	}
}
