package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * A list of terms, at most one per language for setLing. The "any language" term has
 * an empty language code.
 */
@SuppressWarnings("serial")
public class TermList extends LinkedList<Term>
{
	
	/** Make sure that there is only one entry for a given language.
	 * @param language The language code for this term. null is taken as "any language".
	 * @param aValue The value of the entry
	 * @param source An optional source for the term. May be null and "".
	 * @return the line for this term. null is returned if value is null 
	 */
	public Term setLing(String language, String aValue, String source) {
		if (aValue == null) {
			return null;
		}
    	if (language == null) {
    		language = anyLanguage;
    	} else {
        	language = language.trim();   		
    	}
    	String aLang;
    	String simpleLanguage;
		Iterator <Term> iterator = this.iterator();
		Term anEntry;
		while (iterator.hasNext()) {
			anEntry = iterator.next();
			aLang = anEntry.getLang();
    		// The first term of the same language is updated in place, keeping its format and
    		// status.
    		if (aLang.equals(language)) {
   				anEntry.setValue(aValue);
   				anEntry.setSource(source);
    			return anEntry;
    		}
    		simpleLanguage = language;
    		// Prefix match: setting "en" overwrites an existing "en-GB" term. The empty
    		// any-language code is excluded because every string starts with "".
    		if (!simpleLanguage.isEmpty() && aLang.startsWith(simpleLanguage)) {
   				anEntry.setValue(aValue);
   				anEntry.setSource(source);
    			return anEntry;
    		}
		}
 		// New terms have no format; callers such as mergeUnique set it afterwards.
 		anEntry = new Term (language, null, aValue, source);
 		add(anEntry);
		return anEntry;
	}
	/**
	 * Add a term to the list, but only if it is not already contained.
	 * @param aTerm
	 */
	public void addNew(Term aTerm) {
		if (!contains(aTerm)) {
			add(aTerm);
		}
	}
	/** Get all terms of a language. We return a new list with the selected entries.
	 * @param language The selection of the terms. null or "" selects the "any language" terms.
	 * @return null if no term.
	 */
	public TermList getAllLing(String language) {
		// An empty list gives null, but a list with no matching term gives an empty list.
		if (size() <= 0) {
			return null;
		}
		if (language == null || language.length() == 0) {
			language = anyLanguage;
		}
		Term anEntry;
		TermList result = new TermList();
		Iterator <Term> iterator = this.iterator();
		while (iterator.hasNext()) {
			anEntry = iterator.next();
			// Exact match only, unlike setLing and getLingTerm, which also match by prefix.
			if (anEntry.getLang().equals(language)) {
				result.add(anEntry);
			}
		}
		return result;
	}
	/** Retrieve the best label for the passed language, with RTL marks applied.
	 * @param supraLanguage
	 * @param language The language code for this term.
	 * @return if not defined for language, it will look for another term available.
	 * When NO term at all is defined, we return null.
	 */
	public String getLing(LinkedList<String> supraLanguage, String language) {
		Term aTerm = getLingTerm(supraLanguage,language);
		if (aTerm == null) {
			return null;
		}
		return aTerm.applyRTL();
	}
	/** Retrieve the best term for the passed language.
	 * @param supraLanguage
	 * @param language The language code for this term.
	 * @return if not defined for language, it will look for another term available.
	 * When NO term at all is defined, we return null.
	 */
	public Term getLingTerm(LinkedList<String> supraLanguage, String language) {
		if (size() <= 0) {
			return null;
		}
		if (language == null || language.length() == 0) {
			language = anyLanguage;
		}
		String aLang="";
		String simpleLanguage = null;
		Term aTerm = null;
		Term ownLanguage = null;
		Term anAny = null;
		Term anEnglish = null;
		int posSupra;
		// Rank of the best supra language found; lower index in supraLanguage wins.
		int supraRank =9999;
		Term supraTerm = null;
		Iterator <Term> iterator = this.iterator();
		Term anEntry;
		while (iterator.hasNext()) {
			anEntry = iterator.next();
			aTerm = anEntry;
			if (aTerm == null) {
				continue;
			}
			aLang = aTerm.getLang();
			if (aLang == null) {
				anAny = aTerm;
				continue;
			}
			if (aLang.equals(anyLanguage)) {
				anAny = aTerm;
				continue;
			}
  			if (supraLanguage != null) {
  				// Only a better-ranked supra match skips the later checks; a worse-ranked one can
  				// still count as own language or English.
  				posSupra = supraLanguage.indexOf(aLang);
    			if (posSupra >= 0 && posSupra < supraRank) {
    				supraRank = posSupra;
    				supraTerm = aTerm;
    				continue;
    			}
  			}
    		simpleLanguage = language;
    		// With language "" every code matches, so the last remaining term wins ahead of the
    		// any-language term.
    		if (aLang.startsWith(simpleLanguage)) {
      			ownLanguage = aTerm;
    			continue;
    		}
    		if (aLang.startsWith(ENGLISH)) {
    			anEnglish = aTerm;
    		}
		}
		// Priority: best supra language, own language (last match), any language, English, then
		// the last term in the list. Example: supra ["fr","nl"], language "de", terms [en, nl, fr]
		// gives fr.
		if (supraTerm != null) {
			return supraTerm;
		}
		if (ownLanguage != null) {
			return ownLanguage;
		}
		if (anAny != null) {
			return anAny;
		}
		if (anEnglish != null) {
			return anEnglish;
		}
 		return aTerm;
	}
	/** Set a term unless the same language and value already exist; in that case only the source is updated.
	 * @param language The language code for this term.
	 * @param aValue The value of the entry
	 * @param source An optional source for the term. May be null and "".
	 * @return the line for this term. null is returned if value is null.
	 */
	public Term setLingDifferent(String language, String aValue, String source) {
		if (aValue == null) {
			return null;
		}
    	if (language == null) {
    		language = anyLanguage;
    	} else {
        	language = language.trim();   		
    	}
    	String aLang;
    	String simpleLanguage;
    	String aText;
		Iterator <Term> iterator = this.iterator();
		Term anEntry;
		while (iterator.hasNext()) {
			anEntry = iterator.next();
			aLang = anEntry.getLang();
			aText = anEntry.getValue();
			if (aText == null) {
				continue;
			}
    		// Same language and exact same text only; a different text in the same language is
    		// added, so this list may hold several terms per language.
    		if (aLang.equals(language)) {
   				if (aText.equals(aValue)) {
   					anEntry.setSource(source);
    				return anEntry;
   				}
    		}
		}
 		anEntry = new Term (language, null, aValue, source);
 		add(anEntry);
		return anEntry;
	}	
	public static final long serialVersionUID = 1L;
	/** The "no-language" code */
	public final static String anyLanguage = "";
	/** RTL languages (ISO 639-1 codes) */
	public final static String dirRTL[] = {"ar", "fa", "he", "ps", "sd", "tt", "ur", "yi"};
	/**
	 * Looked up by the first two characters of a language code.
	 */
	public final static HashSet<String> setRTL = new HashSet<String>(Arrays.asList(dirRTL));
 	/** English language code, used as fallback. */
	public final static String ENGLISH = "en";
	private static Logger log = Logger.getLogger(TermList.class);
	public TermList() {
		super();
	}
	/** Flatten all the labels and sources with "; " as separators.
	 * @return All terms and their source, each followed by "; ".
	 */
	public String flatten() {
		StringBuffer out = new StringBuffer();
		for (Term aTerm : this) {
			// Every term is followed by "; ", including the last.
			out.append(aTerm.applyRTL() + aTerm.stringSource());
			out.append("; ");
		}
		return out.toString();
	}
	/**
	 * Merge the terms of another list, keeping one term per language.
	 * @param source The terms to merge
	 */	
	public void mergeUnique(TermList source) {
		if (source == null) {
			return;
		}
		Status newStatus;
		Term currTerm;
		for (Term aTerm : source) {
			currTerm = setLing(aTerm.getLang(), aTerm.getValue(), aTerm.getSource());
			if (currTerm == null) continue; // a term without value is not merged
			newStatus= aTerm.getCurrentStatus();
			// Null status is ignored by setCurrentStatus, so the existing status stays.
			currTerm.setCurrentStatus(newStatus);
			// The incoming format wins when set; otherwise the target's format is kept.
			currTerm.setCurrentFormat(
					aTerm.getCurrentFormat( currTerm.getCurrentFormat()  ) );
		}
	}
	/**
	 * Merge the terms of another list, adding each term whose language and value are not already present.
	 * @param source
	 */	
	public void mergeDifferents(TermList source) {
		if (source == null) {
			return;
		}
		Status newStatus;
		Term currTerm;
		for (Term aTerm : source) {
			currTerm = setLingDifferent(aTerm.getLang(), aTerm.getValue(), aTerm.getSource());
			if (currTerm == null) continue;
			newStatus= aTerm.getCurrentStatus();
			currTerm.setCurrentStatus(newStatus);
			currTerm.setCurrentFormat(
				aTerm.getCurrentFormat( currTerm.getCurrentFormat()  ) );
		}
	}
	/** Reformat the terms to HTML.
	 * @param template The template to apply to convert each term.
	 * @return If empty, an empty string is returned.
	 */
	public String toHtml(String template) {
	StringBuffer out = new StringBuffer();
	for (Term aTerm : this) {
		// Terms are concatenated without separator; the template must supply any.
		out.append(aTerm.toHtml(template));
	}
	return out.toString();
}
	/** Return RDF labels for the passed property. We transform special
	 * characters as HTML entities.
	 * @param property The property to be used
	 * @return The XML code of all terms.
	 */
	public String toRdfLangValue(String property) {
		StringBuffer out = new StringBuffer();
		for (Term aTerm : this) {
			out.append(aTerm.toRdfLangValue(property));
		}
		return out.toString();
	}
	/**
	 * @param language
	 * @return true if this language is written right-to-left
	 */
	public static boolean isRTL(String language) {
		if (language == null || language.length()< 2) {
			return false;
		}
		// Only the first two characters are checked, so region variants like "ar-EG" also count as
		// RTL.
		return setRTL.contains(language.substring(0, 2));
	}
}
