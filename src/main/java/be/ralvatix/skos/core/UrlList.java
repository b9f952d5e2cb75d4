package be.ralvatix.skos.core;

import java.util.LinkedList;

/**
 * A list of URLs, at most one per language.
 */
public class UrlList extends LinkedList<Url> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param language the language code
	 * @return the best URL for that language, as TermList chooses a term, or null if none
	 */
	public String getLing(String language) {
		TermList terms = new TermList();
		terms.addAll(this);
		Term aTerm = terms.getLingTerm(null, language);
		return aTerm == null ? null : aTerm.getValue();
	}

	/**
	 * Set the URL of a language, replacing the one already there.
	 * @param language the language code, null is taken as ""
	 * @param value the URL; null sets nothing
	 */
	public void setLing(String language, String value) {
		if (value == null) {
			return;
		}
		String aLang = language == null ? TermList.anyLanguage : language.trim();
		for (Url anUrl : this) {
			if (aLang.equals(anUrl.getLang())) {
				anUrl.setValue(value);
				return;
			}
		}
		add(new Url(aLang, value));
	}
}
