package be.ralvatix.skos.core;

import java.util.Properties;

/**
 * A URL in a particular language: a Term whose format is URL.
 */
public class Url extends Term {
	private static final long serialVersionUID = 1L;

	public Url() {
		setCurrentFormat(TermFormat.URL);
	}

	/**
	 * @param language the language code, null is taken as ""
	 * @param value the URL
	 */
	public Url(String language, String value) {
		super(language, TermFormat.URL, value, null);
	}

	/**
	 * A configured URL may name another key of the configuration, whose value is then the URL.
	 * @param properties the configuration
	 * @param value a URL or the key of one
	 * @return the URL
	 */
	public static String getConfigURL(Properties properties, String value) {
		return properties.getProperty(value, value);
	}
}
