/*
 * Lists the possible formats of a term's value and joins their names with commas, e.g. "REGULAR,
 * HTML, URL, REL".
 */
package be.ralvatix.skos.core;

public enum TermFormat {
	REGULAR, HTML, URL, REL,;
	
	public static String list() {
		StringBuffer result= new StringBuffer();
		TermFormat types[] = TermFormat.values();
		TermFormat aType;
		for (int i=0; i<types.length; i++) {
			aType = types[i];
			result.append(aType.toString());
			if (i+1 < types.length) {
				result.append(", ");
			}
		}
		return result.toString();
	}

}
