package be.ralvatix.skos.core;

import java.util.ArrayList;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Wrapper to parse the metadata value input and convert it into tokens
 */
public class MetadataValue {
	private static Logger log = Logger.getLogger(MetadataValue.class);

	/**
	 * list of tokens being parsed
	 */
	private ArrayList<MetadataValueToken> tokens = null;

	/**
	 * At init, check if only coded information (e.g. no free English word) are
	 * used
	 */
	boolean pureCoded = false;

	public MetadataValue(SkosManager skosManager, String aValue,
			SchemeInterface defaultScheme, Set<SchemeInterface> allSchemes) {
		parse(skosManager, aValue, defaultScheme, allSchemes);
	}

	/**
	 * @return the value as a raw string
	 */
	public String getValue() {
		StringBuffer aValue = new StringBuffer();
		for (MetadataValueToken token : tokens)
			aValue.append(token.toString());
		return aValue.toString();
	}

	public String toString() {
		StringBuffer aValue = new StringBuffer();
		for (MetadataValueToken token : tokens) {

			// don't add quotes, as they do not correspond to pairs in this case
			Concept aConcept = token.getConcept();

			if (aConcept != null) {
				aValue.append("[");
				aValue.append(aConcept.getScheme_About());
				aValue.append("]");
				aValue.append(token.isBlankAfter() ? "+" : "");
				continue;
			}

			aValue.append(token.getValue());
			aValue.append("|");
			aValue.append(token.isBlankAfter() ? "+" : "");
		}
		return aValue.toString();
	}

	/**
	 * @return the tokens
	 */
	public ArrayList<MetadataValueToken> getTokens() {
		return tokens;
	}

	/**
	 * @param tokens
	 *            the tokens to set
	 */
	public void setTokens(ArrayList<MetadataValueToken> tokens) {
		this.tokens = tokens;
	}

	/**
	 * Parse the String value into tokens
	 * 
	 * @param skosManager
	 * @param aValue
	 * @param defaultScheme
	 * @param allSchemes
	 */
	private void parse(SkosManager skosManager, String aValue,
			SchemeInterface defaultScheme, Set<SchemeInterface> allSchemes) {

		if (skosManager == null)
			return;

		tokens = new ArrayList<MetadataValueToken>();

		char aValueArray[] = aValue.toCharArray();

		// implementation of an automate
		int i = 0; //
		int segmentStart = 0; // to append the substrings
		boolean inWord = false;

		// the token being modified
		MetadataValueToken token = null;

		for (; i < aValueArray.length; i++) {
			char c = aValueArray[i];
			if (Character.isJavaIdentifierPart(c)) {
				if (!inWord) { // new word, alphanumerical
					// store previous letters
					if (i > segmentStart) {
						String toAdd = new String(aValueArray, segmentStart, i - segmentStart);
						if (token != null && token.getConcept() == null) {
							token.value = new StringBuilder(String.valueOf(token.value))
									.append(token.isBlankAfter() ? " " : "")
									.append(toAdd).toString();
							token.setBlankAfter(false);
						}
						// store a new word
						else {
							token = new MetadataValueToken(toAdd, false, false);
							tokens.add(token);
						}
					}

					inWord = true;
					segmentStart = i;
				}
			} else { // not alphanumerical

				if (inWord) { // end of word

					if (i > segmentStart) {
						String aWord = new String(aValueArray, segmentStart, i - segmentStart);
						Concept aConcept = skosManager.findConcept(aWord,
								defaultScheme, allSchemes);
						// new word
						if (aConcept != null) {
							token = new MetadataValueToken(aConcept, c == ' ');
							tokens.add(token);
						} else {
							// append
							if (token != null && token.getConcept() == null) {
								token.value = new StringBuilder(String.valueOf(token.value))
										.append(token.isBlankAfter() ? " " : "")
										.append(aWord).toString();

								token.setBlankAfter(c == ' ');
								token.setWord(true);
							} else {
								token = new MetadataValueToken(aWord, true,
										c == ' ');
								tokens.add(token);
							}
						}
					}

					inWord = false;
					segmentStart = i;
					if (c == ' ') {
						segmentStart++; // do not add this space, add in the next
					}
				}
			}
		}

		// last word
		if (aValueArray.length > segmentStart) {

			// if within a potential word, it may be a found concept or a normal
			// string
			if (inWord) {
				// look up the dictionaries
				String aWord = new String(aValueArray, segmentStart,
						aValueArray.length - segmentStart);
				Concept aConcept = skosManager.findConcept(aWord,
						defaultScheme, allSchemes);
				if (aConcept != null)
					tokens.add(new MetadataValueToken(aConcept, false));
				else {
					// previous token was a string; concatenate
					if (token != null && token.getConcept() == null) {
						token.value = new StringBuilder(String.valueOf(token.value))
								.append(token.isBlankAfter() ? " " : "")
								.append(aWord).toString();
						token.setBlankAfter(false);
						token.setWord(true);

					} else {
						token = new MetadataValueToken(aWord, true, false);
						tokens.add(token);
					}
				}
			} else {

				String toAdd = new String(aValueArray, segmentStart, i - segmentStart);
				// append previous token of type <string>
				if (token != null && token.getConcept() == null) {
					token.value = new StringBuilder(String.valueOf(token.value))
							.append(token.isBlankAfter() ? " " : "")
							.append(toAdd).toString();
					token.setBlankAfter(false);
				} else {
					token = new MetadataValueToken(toAdd, false, false);
					tokens.add(token);
				}
			}
		}

		// Index the information
		pureCoded = true;
		for (MetadataValueToken aToken : tokens)
			if (aToken.getConcept() == null && aToken.isWord())
				pureCoded = false;
		log.debug(toString());
	}

	/**
	 * @return the pureCoded
	 */
	public boolean isPureCoded() {
		return pureCoded;
	}

	/**
	 * @param pureCoded
	 *            the pureCoded to set
	 */
	public void setPureCoded(boolean pureCoded) {
		this.pureCoded = pureCoded;
	}

}
