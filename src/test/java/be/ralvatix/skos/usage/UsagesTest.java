/*
 * A JAXB round trip of a Usages document built through ObjectFactory. It checks the trimmed
 * application attribute and the defaults for type and pure. It also checks that nested usages and
 * examples share one list in document order, and that marshalling writes the example back
 * unchanged.
 */
package be.ralvatix.skos.usage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;

import org.junit.jupiter.api.Test;

/** The usage documents: nested usages with examples. */
class UsagesTest {

	@Test
	void usagesDocumentReadsAndWritesBack() throws Exception {
		JAXBContext jc = JAXBContext.newInstance(ObjectFactory.class);
		// The root element comes back as a JAXBElement, so the Usages value is taken out of it.
		Usages usages = ((JAXBElement<Usages>) jc.createUnmarshaller().unmarshal(new StringReader(
				"<Usages application=' atlas ' current='2026-12-01'><usage about='geo_paris' count='3'>"
						+ "<usage about='geo_lyon' count='1' pure='false'/><example about='doc1' href='http://example.org/doc1'>"
						+ "<name>Guide</name></example></usage></Usages>"))).getValue();

		// The spaces around " atlas " are trimmed.
		assertEquals("atlas", usages.getApplication());
		// No type attribute is given, so the type reads ABSOLUTE.
		assertEquals(ContributionType.ABSOLUTE, usages.getType());
		Usage paris = usages.getUsage().get(0);
		assertEquals(3, paris.getCount());
		// Paris has no pure attribute and reads true. Lyon sets pure='false' explicitly.
		assertTrue(paris.isPure());
		// The nested usage and the example share one list in document order: the usage at 0, the
		// example at 1.
		Usage lyon = (Usage) paris.getUsageAndExample().get(0);
		assertEquals(false, lyon.isPure());
		assertEquals("Guide", ((Reference) paris.getUsageAndExample().get(1)).getName().getValue());

		StringWriter xml = new StringWriter();
		jc.createMarshaller().marshal(new ObjectFactory().createUsages(usages), xml);
		assertTrue(xml.toString().contains("<example about=\"doc1\" href=\"http://example.org/doc1\"><name>Guide</name></example>"),
				xml.toString());
	}
}
