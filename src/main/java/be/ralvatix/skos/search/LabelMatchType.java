/*
 * Lists the ways typed text is matched against labels; list() joins every constant name in
 * declaration order with ", ", giving for example "EXACT, STARTS_WITH, ANYWHERE".
 */
package be.ralvatix.skos.search;

public enum LabelMatchType {
	
	EXACT,
	STARTS_WITH,
	ANYWHERE,
	INDEPENDANT_PIECES,
	EVERYTHING,
	SINGULAR_WORDS,
	SINGULAR_SENTENCES;
	
		public static String list() {
			StringBuffer result= new StringBuffer();		
			LabelMatchType tab[] = LabelMatchType.values();
			for (int i=0; i<tab.length; i++) {
				LabelMatchType aType=tab[i];
				result.append(aType.toString()); 
				// The separator goes only between names, never after the last one.
				if (i+1<tab.length) result.append(", ");
			}
			return result.toString();
		}

	

}
