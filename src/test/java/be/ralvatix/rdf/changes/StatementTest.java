/*
 * Tests how statements built from a subject name, a property and an object name resolve to
 * concepts, schemes and typed objects, and how profiles grant powers and statuses. Before each
 * test, the setup writes a geo scheme, applications, roles and an XML profiles scheme into a fresh
 * temporary directory, then opens that directory with a new SkosManager. The tests share the paris
 * concept fetched by handle and change its broader list in place.
 */
package be.ralvatix.rdf.changes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.core.Fixtures;
import be.ralvatix.skos.core.LinkedConcept;
import be.ralvatix.skos.core.LocalLinkedConcept;
import be.ralvatix.skos.core.Notation;
import be.ralvatix.skos.core.Predicate;
import be.ralvatix.skos.core.Profile;
import be.ralvatix.skos.core.SkosManager;
import be.ralvatix.skos.core.Term;
import be.ralvatix.skos.core.Url;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;

/** Statements on concepts and schemes, and the profiles that may change their status. */
class StatementTest {
	/**
	 * JUnit gives each test a new empty directory, so files written by one test never reach
	 * another.
	 */
	@TempDir
	Path dir;

	SkosManager skosManager;
	Concept paris;

	@BeforeEach
	void open() throws Exception {
		Fixtures.geo(dir);
		Fixtures.scheme(dir, "applications", "atlas", "Atlas");
		Fixtures.scheme(dir, "roles", "writer", "Writer");
		// SkosManager opens a .cfg only when it has a type key, so the profiles scheme needs
		// type=XML.
		Fixtures.write(dir, "profiles.cfg", "type=XML\n");
		// The editor names its role and one browsed, proposed and reviewed scheme; guest names
		// none, so its lists fall back to the roles and applications schemes.
		Fixtures.write(dir, "profiles.xml", "<conceptScheme about='profiles' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
				+ "<concept xsi:type='profile' about='editor'><role>reviewer</role><browsed>flat</browsed>"
				+ "<proposed>geo</proposed><reviewed>geo</reviewed></concept>"
				+ "<concept xsi:type='profile' about='guest'/></conceptScheme>");
		// The constructor lists the directory once, so every fixture file must be written before
		// this line.
		skosManager = new SkosManager(dir.toString());
		// The handle splits at '_' into the scheme geo and its concept paris.
		paris = skosManager.getScheme_Concept("geo_paris");
	}

	SkosStatement statement(String property, String literal, String language, String notation, String rel) {
		// Every statement built here has the subject Concept:geo_paris; the last four arguments
		// are literal, language, notation and related about.
		return SkosStatement.makeSkosStatement(skosManager, "Concept:geo_paris", property, "q", literal, language, notation, rel);
	}

	@Test
	void statementsOnConceptsAndSchemesMakeTheirObjects() {
		SkosStatement broader = statement("broader", null, null, null, "europe");
		assertSame(paris, broader.getSubject());
		assertEquals(Predicate.Concept_broader, broader.getPredicate());
		// A bare about such as europe becomes a local linked concept that carries the status it
		// was prepared with.
		LocalLinkedConcept europe = (LocalLinkedConcept) broader.prepareNewObject(Status.New_Proposed);
		assertEquals("europe", europe.getAbout());
		assertEquals(Status.New_Proposed, europe.getCurrentStatus());

		Value match = statement("exactMatch", null, null, null, "geo_lyon").prepareNewObject(Status.Published);
		assertEquals(LinkedConcept.class, match.getClass());
		// A local object of a mapping property is turned into a LinkedConcept, and the subject's
		// scheme is prefixed, so lyon becomes geo_lyon.
		Value local = new SkosStatement(paris, Predicate.Concept_exactMatch, new LocalLinkedConcept("lyon", Status.Published, null))
				.prepareNewObject(Status.New_Proposed);
		assertEquals(LinkedConcept.class, local.getClass());
		assertEquals("geo_lyon", ((LinkedConcept) local).getAbout());
		Term label = (Term) statement("prefLabel", "Parigi", "it", null, null).prepareNewObject(Status.Published);
		assertEquals("Parigi", label.getValue());
		assertEquals("it", label.getLang());
		// A space is encoded as '+', '&' as %26 and '#' as %23, so that the literal stays one
		// query parameter.
		assertEquals("&literallanguage=it&literal=Parigi+%26+Co+%231", new Term("it", null, "Parigi & Co #1", null).toRdfObjectUrl());
		assertEquals(Url.class, statement("url", "http://paris.fr", null, null, null).prepareNewObject(null).getClass());
		Notation notation = (Notation) statement("notation", null, null, "UDC 913", null).prepareNewObject(null);
		// The space of the notation "UDC 913" becomes '_', giving UDC_913.
		assertEquals("UDC_913", notation.getScheme_About());

		SkosStatement title = SkosStatement.makeSkosStatement(skosManager, "ConceptScheme:geo", "title", null, "Orte", "de", null, null);
		assertEquals(Predicate.ConceptScheme_title, title.getPredicate());
		assertSame(skosManager.getScheme("geo"), title.getSubject());
	}

	@Test
	void relationsAreFoundAddedAndRemovedInTheListsOfTheConcept() {
		SkosStatement france = statement("broader", null, null, null, "france");
		// The fixture already makes france a broader of paris, so the relation is found, not
		// created.
		assertSame(paris.getBroader().getFirst(), france.findExistingRelation());
		assertSame(skosManager.getScheme_Concept("geo_france"), france.getObjectConcept(skosManager));

		SkosStatement europe = statement("broader", null, null, null, "europe");
		assertNull(europe.findExistingRelation());
		assertTrue(europe.addRelation(europe.prepareNewObject(Status.New_Proposed)));
		assertEquals(2, paris.getBroader().size());
		assertTrue(europe.removeRelation(europe.findExistingRelation()));
		assertEquals(1, paris.getBroader().size());
		// Adding "--" as a broader leaves the list at its one entry.
		paris.putBroader("--", null, null);
		assertEquals(1, paris.getBroader().size());

		// An object URI naming a ConceptScheme resolves to the scheme and yields no concept.
		SkosStatement toScheme = new SkosStatement(paris, Predicate.Concept_related, new URIImpl("ConceptScheme:geo"));
		assertSame(skosManager.getScheme("geo"), toScheme.getObjectConceptScheme(skosManager));
		assertNull(toScheme.getObjectConcept(skosManager));
	}

	@Test
	void changeManagerReadsItsConfigurationFromTheConfigDirectory() throws Exception {
		StringWriter log = Fixtures.captureLog();
		// Without changeAssertions.cfg, getStatement(1) is null and the missing file is named in
		// the log.
		assertNull(new ChangeManager(skosManager).getStatement(1));
		assertTrue(log.toString().contains("changeAssertions.cfg"));

		Fixtures.write(dir, "changeAssertions.cfg", "pool=changes\n");
		// The buffer is cleared so that only messages from the second construction are checked.
		log.getBuffer().setLength(0);
		new ChangeManager(skosManager);
		assertEquals("", log.toString());
	}

	@Test
	void profilesGivePowersAndPossibleStatuses() {
		Profile editor = Profile.getInstance(skosManager, "editor");
		assertEquals(List.of("geo", "flat"), editor.getBrowsedList());
		// Review on geo includes Propose but not Publish, and an unknown scheme grants not even
		// Read.
		assertEquals(Power.Review, editor.getPower("geo"));
		assertTrue(editor.hasPower(Power.Propose, "geo"));
		assertFalse(editor.hasPower(Power.Publish, "geo"));
		assertFalse(editor.hasPower(Power.Read, "nope"));
		assertEquals(List.of("reviewer"), editor.getDefinedRolesList());
		assertEquals(List.of("atlas"), editor.getDefinedApplicationsList());
		assertEquals(List.of("writer"), Profile.getInstance(skosManager, "guest").getDefinedRolesList());

		ConceptScheme geo = skosManager.getConceptScheme("geo");
		assertEquals(List.of(Status.New_Under_Review, Status.Not_Approved, Status.New_Proposed, Status.Change_Proposed,
				Status.Change_Under_Review, Status.Deprecate_Proposed, Status.Deprecate_Under_Review),
				geo.getPossibleStatus(editor, Status.New_Proposed, SkosStatement.transitions));
		// The placeholder opened for an unknown about offers only Published from Published.
		assertEquals(List.of(Status.Published), skosManager.openScheme("nope")
				.getPossibleStatus(editor, Status.Published, SkosStatement.transitions));
	}
}
