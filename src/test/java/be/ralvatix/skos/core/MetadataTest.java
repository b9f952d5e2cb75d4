/*
 * Checks how a SkosManager built over a temporary configuration directory turns free text into
 * concept uses and metadata values, and what a metadataProperty concept declares. Before each
 * test, open copies the geo example scheme and writes three one-concept schemes plus a fields
 * scheme holding the subject property. It then starts the manager and looks the property up by its
 * scheme_about key. Each test gets a fresh manager, so changes made to subject (prefix list,
 * closed flag) stay within one test.
 */
package be.ralvatix.skos.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Parsing metadata values into concepts, and the constraints of metadata properties. */
class MetadataTest {
	/**
	 * JUnit gives each test a new empty directory, so schemes written for one test are not seen by
	 * another.
	 */
	@TempDir
	Path dir;

	SkosManager skosManager;
	/**
	 * The subject property of the fields scheme; the tests change it in place through its setters.
	 */
	MetadataProperty subject;

	@BeforeEach
	void open() throws Exception {
		Fixtures.geo(dir);
		Fixtures.scheme(dir, "prefixes", "x", "ex-");
		Fixtures.scheme(dir, "suffixes", "y", "-why");
		Fixtures.scheme(dir, "languages", "en", "English");
		Fixtures.write(dir, "fields.cfg", "type=XML\n");
		// subject is closed and takes the languages collection plus la. It lists geo and nope
		// (which has no file) as concept schemes, and DDC as its notation scheme.
		Fixtures.write(dir, "fields.xml", "<conceptScheme about='fields' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
				+ "<concept xsi:type='metadataProperty' about='subject' closed='true'><languageCollection>languages</languageCollection>"
				+ "<language>la</language><defaultScheme>geo</defaultScheme><conceptScheme>geo</conceptScheme>"
				+ "<conceptScheme>nope</conceptScheme><notationScheme>DDC</notationScheme></concept></conceptScheme>");
		skosManager = new SkosManager(dir.toString());
		// The key joins scheme and concept with an underscore, as in fields_subject.
		subject = (MetadataProperty) skosManager.getScheme_Concept("fields_subject");
	}

	@Test
	void conceptUseSplitsPrefixesConceptSuffixesAndText() {
		// Expected split: x_ gives prefix x, geo_paris the concept, _y suffix y, and the remaining
		// words stay as additional info.
		ConceptUse use = new ConceptUse(skosManager, "x_ geo_paris _y more text");
		assertEquals(List.of("x"), use.getPrefix());
		assertSame(skosManager.getScheme_Concept("geo_paris"), use.getConcept());
		assertEquals(List.of("y"), use.getSuffix());
		assertEquals("x", use.getPrefixString());
		assertEquals("y", use.getSuffixString());
		assertEquals("more text", use.getAdditionalInfo());

		// With the property given, a bare about such as lyon is found through its default scheme
		// geo.
		assertEquals("lyon", new ConceptUse(skosManager, subject, "lyon").getConcept().getAbout());
		// Once prefixes is set as prefix scheme, x_ in front of the value is read as a prefix.
		subject.setPrefix(new LinkedList<String>(List.of("prefixes")));
		assertEquals("x", new ConceptUse(skosManager, subject, "x_ lyon").getPrefixString());

		// The level is set so that INFO messages and above from ConceptUse reach the captured log.
		Logger.getLogger(ConceptUse.class).setLevel(Level.INFO);
		StringWriter log = Fixtures.captureLog();
		// On a closed property an unknown value leaves no concept, keeps the text as additional
		// info and is logged.
		ConceptUse unknown = new ConceptUse(skosManager, subject, "Atlantis");
		assertNull(unknown.getConcept());
		assertEquals("Atlantis", unknown.getAdditionalInfo());
		assertTrue(log.toString().contains("value=Atlantis unrecognized"));
		// With the property open, the message is expected to vanish; the buffer is cleared first
		// so only the second parse is checked.
		subject.setClosed(false);
		log.getBuffer().setLength(0);
		new ConceptUse(skosManager, subject, "Atlantis");
		assertEquals("", log.toString());
	}

	@Test
	void metadataValueTokensAndPureCodes() {
		ConceptScheme geo = skosManager.getConceptScheme("geo");
		// Three tokens are expected: geo_paris, the plain text between, and geo_paris again for
		// DDC_944, since that notation leads to the same concept.
		MetadataValue mixed = new MetadataValue(skosManager, "geo_paris and lyon, DDC_944", null, null);
		List<String> tokens = new ArrayList<String>();
		for (MetadataValueToken aToken : mixed.getTokens()) {
			tokens.add(aToken.getValue());
		}
		assertEquals(List.of("geo_paris", "and lyon, ", "geo_paris"), tokens);
		assertFalse(mixed.isPureCoded());
		// Plain abouts count as coded when a default scheme is given to resolve them.
		assertTrue(new MetadataValue(skosManager, "paris, lyon", geo, null).isPureCoded());
		// A coded value outside the given set of allowed schemes is not pure coded; other is
		// opened only to fill that set.
		assertFalse(new MetadataValue(skosManager, "geo_paris", null, Set.of(skosManager.openScheme("other"))).isPureCoded());
	}

	@Test
	void propertyAllowsTheLanguagesOfItsCollectionAndListsItsSchemes() {
		// The languages collection gives en, and the explicit la follows it.
		assertEquals(List.of("en", "la"), subject.getAllowedLanguage());
		// nope is opened so the manager knows it, yet getSchemes still returns only geo and DDC,
		// in that order.
		skosManager.openScheme("nope");
		assertEquals(List.of(skosManager.getScheme("geo"), skosManager.getScheme("DDC")), Arrays.asList(subject.getSchemes()));
	}
}
