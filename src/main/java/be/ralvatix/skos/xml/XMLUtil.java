package be.ralvatix.skos.xml;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

/**
 * XML helpers shared by the XML sources.
 */
public class XMLUtil {
	/** The bytes that open an XML declaration. */
	public static final byte[] begXmlDecl = "<?xml".getBytes(StandardCharsets.US_ASCII);
	/** The bytes that close an XML declaration. */
	public static final byte[] endXmlDecl = "?>".getBytes(StandardCharsets.US_ASCII);

	/**
	 * @param xsltFile the file name of an XSLT program
	 * @return a transformer compiled from that program
	 */
	public static Transformer openStandardTransformer(String xsltFile) throws TransformerConfigurationException {
		return TransformerFactory.newInstance().newTransformer(new StreamSource(new File(xsltFile)));
	}
}
