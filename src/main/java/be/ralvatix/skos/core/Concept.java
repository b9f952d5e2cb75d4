/*
 * Holds one SKOS concept in memory: its about, the scheme it belongs to, and lists of labels,
 * notes, URLs, relations, notations, collections and usage counts. Each list is created the first
 * time its getter is called, and the put methods merge new values into these lists. Identity is
 * derived from the scheme's about plus the concept's about. That string drives equals, hashCode
 * and the URI methods, so changing the about or the scheme changes how a stored concept hashes.
 * After a scheme loads, cleanRelations normalises the relations, and the scheme then maps aliases
 * and notations and adds the inverse relations.
 */
package be.ralvatix.skos.core;

import be.ralvatix.beans.Reflector;
import be.ralvatix.rdf.changes.Status;
import be.ralvatix.skos.html.LocalError;
import be.ralvatix.skos.html.SkosHtmlManager;
import be.ralvatix.util.Util;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.openrdf.model.URI;

/**
 * A skos:Concept: labels, notes, URLs, relations and notations, identified by its about within
 * its scheme.
 * <p>
 * The list getters are the ones Predicate resolves by reflection: each returns the live list,
 * created on first use.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
public class Concept implements URI {
	private static final long serialVersionUID = 1L;

	/** The namespace to be associated with this resource. */
	public static final String SESAME_NAMESPACE = "Concept:";

	/**
	 * This may be null for a concept that is not yet attached, and every method that reads it
	 * checks for that case.
	 */
	protected ConceptScheme inScheme;
	/**
	 * The about is always stored normalised, and this is the key under which ConceptScheme keeps
	 * the concept.
	 */
	private String about;
	private LocalError errors;
	private String internalNote;
	private UrlList url, icon;
	/**
	 * Each of these lists stays null until its getter creates it, and a setter may set it back to
	 * null.
	 */
	private TermList prefLabel, altLabel, hiddenLabel, changeNote, definition, editorialNote, example,
			historyNote, scopeNote;
	private LinkedList<LinkedConcept> exactMatch, closeMatch, broadMatch, narrowMatch, relatedMatch;
	private LinkedList<LocalLinkedConcept> broader, narrower, related, alias;
	private LinkedList<Notation> notation;
	private LinkedList<String> collection;
	private ReferringApplicationList usage;

	/**
	 * JAXB needs this constructor to build a concept when it reads XML; the scheme is attached
	 * afterwards.
	 */
	public Concept() {
	}

	/**
	 * The concept knows its scheme but is not stored in it until the scheme's putConcept is
	 * called.
	 */
	public Concept(ConceptScheme aScheme) {
		inScheme = aScheme;
	}

	/**
	 * @return the concept of that about in the scheme, or a new one with that about, not yet put
	 *         in the scheme
	 */
	public static Concept ensure(ConceptScheme aScheme, String anAbout) {
		// getConcept also resolves aliases, so an alias about returns the concept the alias points
		// to, and that concept has a different about.
		Concept aConcept = aScheme.getConcept(anAbout);
		if (aConcept == null) {
			aConcept = new Concept(aScheme);
			aConcept.setAbout(anAbout);
		}
		return aConcept;
	}

	//================================================================ IDENTITY

	@XmlAttribute(required = true)
	public String getAbout() {
		return about;
	}

	public void setAbout(String anAbout) {
		// Normalising here gives the same key that ConceptScheme.getConcept computes for lookups.
		// A null about stays null, so putConcept can report the concept instead of storing it.
		about = (anAbout == null) ? null : SkosUtil.normalizeAbout(anAbout);
	}

	@XmlTransient
	public ConceptScheme getInScheme() {
		return inScheme;
	}

	/**
	 * Changing the scheme changes the handle, and with it equals and hashCode.
	 */
	public void setInScheme(ConceptScheme aScheme) {
		inScheme = aScheme;
	}

	public SkosManager getManagerInstance() {
		// This returns null when the concept has no scheme.
		return inScheme == null ? null : inScheme.getManagerInstance();
	}

	/**
	 * @return the handle of this concept: the about of its scheme, '_', its own about
	 */
	public String getScheme_About() {
		// When there is no scheme, or the scheme has no about, the handle is the bare about. For
		// example, scheme "geo" and about "paris" give "geo", the separator, then "paris".
		if (inScheme == null || inScheme.getAbout() == null) {
			return about;
		}
		return inScheme.getAbout() + SchemeInterface.separator + about;
	}

	@Override
	public String getNamespace() {
		// The namespace is the same for every concept; the scheme is carried in the local name
		// instead.
		return SESAME_NAMESPACE;
	}

	@Override
	public String getLocalName() {
		return getScheme_About();
	}

	@Override
	public String stringValue() {
		// The full URI string is the namespace constant followed by the handle, and equals and
		// hashCode are built on it.
		return SESAME_NAMESPACE + getScheme_About();
	}

	@Override
	public String toString() {
		return stringValue();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Concept)) {
			return false;
		}
		// Two separate objects are equal when their handles match, even if they sit in different
		// scheme objects. String concatenation turns a null about into the text "null", so two
		// concepts with a null about and no scheme compare equal.
		return stringValue().equals(((Concept) o).stringValue());
	}

	@Override
	public int hashCode() {
		// This agrees with equals, so a concept must not change its about or scheme while it is
		// held in a hash set or used as a map key.
		return stringValue().hashCode();
	}

	@XmlTransient
	public LocalError getErrors() {
		// The error list is created on first use, so calling this always returns a list.
		if (errors == null) {
			errors = new LocalError();
		}
		return errors;
	}

	public void setErrors(LocalError someErrors) {
		errors = someErrors;
	}

	public void addError(String message) {
		getErrors().add(message);
	}

	//================================================================ LISTS

	@XmlElement
	public UrlList getUrl() {
		// Creating the list on first use means callers, and the reflection in Predicate, always
		// get the live list and never null.
		if (url == null) url = new UrlList();
		return url;
	}

	public void setUrl(UrlList someUrls) {
		url = someUrls;
	}

	@XmlElement
	public UrlList getIcon() {
		if (icon == null) icon = new UrlList();
		return icon;
	}

	public void setIcon(UrlList someIcons) {
		icon = someIcons;
	}

	@XmlElement
	public TermList getPrefLabel() {
		if (prefLabel == null) prefLabel = new TermList();
		return prefLabel;
	}

	/**
	 * This replaces the list object, and passing null makes the next getter call create an empty
	 * one.
	 */
	public void setPrefLabel(TermList someLabels) {
		prefLabel = someLabels;
	}

	@XmlElement
	public TermList getAltLabel() {
		if (altLabel == null) altLabel = new TermList();
		return altLabel;
	}

	@XmlElement
	public TermList getHiddenLabel() {
		if (hiddenLabel == null) hiddenLabel = new TermList();
		return hiddenLabel;
	}

	@XmlElement
	public TermList getChangeNote() {
		if (changeNote == null) changeNote = new TermList();
		return changeNote;
	}

	@XmlElement
	public TermList getDefinition() {
		if (definition == null) definition = new TermList();
		return definition;
	}

	@XmlElement
	public TermList getEditorialNote() {
		if (editorialNote == null) editorialNote = new TermList();
		return editorialNote;
	}

	@XmlElement
	public TermList getExample() {
		if (example == null) example = new TermList();
		return example;
	}

	@XmlElement
	public TermList getHistoryNote() {
		if (historyNote == null) historyNote = new TermList();
		return historyNote;
	}

	@XmlElement
	public TermList getScopeNote() {
		if (scopeNote == null) scopeNote = new TermList();
		return scopeNote;
	}

	public void setScopeNote(TermList someNotes) {
		scopeNote = someNotes;
	}

	@XmlElement
	public String getInternalNote() {
		return internalNote;
	}

	public void setInternalNote(String aNote) {
		internalNote = aNote;
	}

	@XmlElement
	public LinkedList<LinkedConcept> getExactMatch() {
		if (exactMatch == null) exactMatch = new LinkedList<LinkedConcept>();
		return exactMatch;
	}

	@XmlElement
	public LinkedList<LinkedConcept> getCloseMatch() {
		if (closeMatch == null) closeMatch = new LinkedList<LinkedConcept>();
		return closeMatch;
	}

	@XmlElement
	public LinkedList<LinkedConcept> getBroadMatch() {
		if (broadMatch == null) broadMatch = new LinkedList<LinkedConcept>();
		return broadMatch;
	}

	@XmlElement
	public LinkedList<LinkedConcept> getNarrowMatch() {
		if (narrowMatch == null) narrowMatch = new LinkedList<LinkedConcept>();
		return narrowMatch;
	}

	@XmlElement
	public LinkedList<LinkedConcept> getRelatedMatch() {
		if (relatedMatch == null) relatedMatch = new LinkedList<LinkedConcept>();
		return relatedMatch;
	}

	@XmlElement
	public LinkedList<LocalLinkedConcept> getBroader() {
		if (broader == null) broader = new LinkedList<LocalLinkedConcept>();
		return broader;
	}

	@XmlElement
	public LinkedList<LocalLinkedConcept> getNarrower() {
		if (narrower == null) narrower = new LinkedList<LocalLinkedConcept>();
		return narrower;
	}

	@XmlElement
	public LinkedList<LocalLinkedConcept> getRelated() {
		if (related == null) related = new LinkedList<LocalLinkedConcept>();
		return related;
	}

	@XmlElement
	public LinkedList<LocalLinkedConcept> getAlias() {
		if (alias == null) alias = new LinkedList<LocalLinkedConcept>();
		return alias;
	}

	@XmlElement
	public LinkedList<Notation> getNotation() {
		if (notation == null) notation = new LinkedList<Notation>();
		return notation;
	}

	@XmlElement
	public LinkedList<String> getCollection() {
		if (collection == null) collection = new LinkedList<String>();
		return collection;
	}

	//================================================================ BY LANGUAGE

	private LinkedList<String> supraLanguage() {
		// The scheme's supra-languages are passed to the label and note lookups. There are none
		// when the concept has no scheme.
		return inScheme == null ? null : inScheme.getSupraLanguage();
	}

	public String getPrefLabel(String language) {
		// Labels and notes are looked up with the supra-languages, while getUrl and getIcon look
		// up by language alone.
		return getPrefLabel().getLing(supraLanguage(), language);
	}

	public String getScopeNote(String language) {
		return getScopeNote().getLing(supraLanguage(), language);
	}

	public String getEditorialNote(String language) {
		return getEditorialNote().getLing(supraLanguage(), language);
	}

	public String getUrl(String language) {
		return getUrl().getLing(language);
	}

	public String getIcon(String language) {
		return getIcon().getLing(language);
	}

	/**
	 * @return all the labels: preferred, alternate and hidden
	 */
	public TermList getLabel() {
		// A fresh list is built on each call, so adding to or removing from it does not change the
		// concept's own lists.
		TermList labels = new TermList();
		labels.addAll(getPrefLabel());
		labels.addAll(getAltLabel());
		labels.addAll(getHiddenLabel());
		return labels;
	}

	/**
	 * @return a key to sort concepts by label, unique for each concept
	 */
	public String getSortLabel(String language) {
		// When there is no label in that language, the empty string is used, so only the separator
		// and the handle remain in the key.
		String aLabel = getPrefLabel(language);
		if (aLabel == null) {
			aLabel = "";
		}
		// The handle is appended after the separator, so two concepts with the same label still
		// get different keys.
		return Util.noAccent(aLabel.toUpperCase()) + SchemeInterface.fieldSeparator + getScheme_About();
	}

	public boolean isTopConcept() {
		// This is decided only from this concept's broader list. Before
		// ConceptScheme.ensureNarrower runs, a concept named only in its parent's narrower list
		// still counts as a top concept.
		return getBroader().isEmpty();
	}

	//================================================================ PUT

	private static void putTerm(Term aTerm, TermFormat format, Status status) {
		// setLing may return no term, and in that case there is nothing to mark.
		if (aTerm == null) {
			return;
		}
		// The format is set only when one is given, but the status is always set, even when it is
		// null.
		if (format != null) {
			aTerm.setCurrentFormat(format);
		}
		aTerm.setCurrentStatus(status);
	}

	/** One preferred label per language: a new one replaces the old. */
	public void putPrefLabel(String language, TermFormat format, String value, String source, Status status) {
		// Because there is one preferred label per language, putting a second one in the same
		// language replaces the first.
		putTerm(getPrefLabel().setLing(language, value, source), format, status);
	}

	public void putAltLabel(String language, TermFormat format, String value, String source, Status status) {
		putTerm(getAltLabel().setLingDifferent(language, value, source), format, status);
	}

	/** The preferred label when the language has none yet, otherwise an alternate label. */
	public void putLabel(String language, TermFormat format, String value, String source, Status status) {
		// For example, putLabel("fr", ..., "Paris") followed by putLabel("fr", ..., "Lutèce")
		// makes "Paris" the preferred label and "Lutèce" an alternate label.
		TermList sameLanguage = getPrefLabel().getAllLing(language);
		if (sameLanguage == null || sameLanguage.isEmpty()) {
			putPrefLabel(language, format, value, source, status);
		} else {
			putAltLabel(language, format, value, source, status);
		}
	}

	public void putScopeNote(String language, TermFormat format, String value, Status status) {
		// Notes are stored without a source, which is why null is passed here.
		putTerm(getScopeNote().setLing(language, value, null), format, status);
	}

	public void putChangeNote(String language, TermFormat format, String value, Status status) {
		putTerm(getChangeNote().setLing(language, value, null), format, status);
	}

	public void putHistoryNote(String language, TermFormat format, String value, Status status) {
		putTerm(getHistoryNote().setLing(language, value, null), format, status);
	}

	public void putExample(String language, TermFormat format, String value, Status status) {
		putTerm(getExample().setLing(language, value, null), format, status);
	}

	public void putDefinition(String language, TermFormat format, String value, Status status) {
		putTerm(getDefinition().setLing(language, value, null), format, status);
	}

	public void putEditorialNote(String language, TermFormat format, String value, Status status) {
		putTerm(getEditorialNote().setLing(language, value, null), format, status);
	}

	public void putUrl(String language, String value) {
		// URLs and icons carry no format and no status.
		getUrl().setLing(language, value);
	}

	public void putIcon(String language, String value) {
		getIcon().setLing(language, value);
	}

	public void putBroader(String anAbout, Status status, String qualifier) {
		// Only this side of the relation is recorded here; ConceptScheme.ensureNarrower adds the
		// narrower relation on the parent after loading.
		putLocalRelation(getBroader(), anAbout, status, qualifier);
	}

	public void putNarrower(String anAbout, Status status, String qualifier) {
		putLocalRelation(getNarrower(), anAbout, status, qualifier);
	}

	public void putRelated(String anAbout, Status status, String qualifier) {
		putLocalRelation(getRelated(), anAbout, status, qualifier);
	}

	public void putBroadMatch(String anAbout, Status status, String qualifier) {
		putRelation(getBroadMatch(), anAbout, status, qualifier);
	}

	public void putNarrowMatch(String anAbout, Status status, String qualifier) {
		putRelation(getNarrowMatch(), anAbout, status, qualifier);
	}

	public void putRelatedMatch(String anAbout, Status status, String qualifier) {
		putRelation(getRelatedMatch(), anAbout, status, qualifier);
	}

	public void putExactMatch(String anAbout, Status status, String qualifier) {
		putRelation(getExactMatch(), anAbout, status, qualifier);
	}

	public void putCloseMatch(String anAbout, Status status, String qualifier) {
		putRelation(getCloseMatch(), anAbout, status, qualifier);
	}

	public void putAlias(String anAbout, Status status) {
		// This only fills the concept's own alias list. The scheme resolves the alias only after
		// ConceptScheme.putAlias or mapAlias has run.
		putLocalRelation(getAlias(), anAbout, status, null);
	}

	/** Add a relation within the scheme, or update the status and qualifier of the one there. */
	private static void putLocalRelation(LinkedList<LocalLinkedConcept> relations, String anAbout, Status status, String qualifier) {
		// A list with a single element lets one put go through the same merge as a whole batch, so
		// a relation that already exists is updated instead of duplicated.
		LinkedList<LocalLinkedConcept> toMerge = new LinkedList<LocalLinkedConcept>();
		toMerge.add(new LocalLinkedConcept(anAbout, status, qualifier));
		LocalLinkedConcept.mergeLocalSemanticRelation(relations, toMerge);
	}

	/** Add a relation to a concept of any scheme, or update the status and qualifier of the one there. */
	private static void putRelation(LinkedList<LinkedConcept> relations, String anAbout, Status status, String qualifier) {
		LinkedList<LinkedConcept> toMerge = new LinkedList<LinkedConcept>();
		toMerge.add(new LinkedConcept(anAbout, status, qualifier));
		LinkedConcept.mergeSemanticRelation(relations, toMerge);
	}

	/**
	 * Normalise the relations as read from a source (XML keeps them raw), dropping the invalid ones.
	 */
	void cleanRelations() {
		// The result of the cleaning must be a separate list, because the original list is emptied
		// before the cleaned relations are merged back in.
		for (LinkedList<LocalLinkedConcept> relations : List.of(getBroader(), getNarrower(), getRelated(), getAlias())) {
			LinkedList<LocalLinkedConcept> cleaned = LocalLinkedConcept.cleanLocalSemanticRelation(relations);
			relations.clear();
			LocalLinkedConcept.mergeLocalSemanticRelation(relations, cleaned);
		}
		// The relations to other schemes are cleaned and merged in the same way, using the
		// LinkedConcept helpers.
		for (LinkedList<LinkedConcept> relations : List.of(getExactMatch(), getCloseMatch(), getBroadMatch(),
				getNarrowMatch(), getRelatedMatch())) {
			LinkedList<LinkedConcept> cleaned = LinkedConcept.cleanSemanticRelation(relations);
			relations.clear();
			LinkedConcept.mergeSemanticRelation(relations, cleaned);
		}
	}

	/**
	 * Give this concept a notation, and index it under that notation in the NotationScheme of the code.
	 */
	public void putNotation(String code, String aNotation) {
		// Notation.newValid returns null for a pair it does not accept, and that leaves the
		// concept unchanged.
		Notation newNotation = Notation.newValid(code, aNotation);
		if (newNotation == null) {
			return;
		}
		// contains relies on Notation.equals, so putting the same notation twice stores it once.
		if (!getNotation().contains(newNotation)) {
			getNotation().add(newNotation);
		}
		// The notation scheme is searched first in the scheme's own list, then in the manager. A
		// concept without a scheme keeps the notation without indexing it; mapIndexLabel indexes
		// it after loading.
		NotationScheme notationScheme = (inScheme == null) ? null : inScheme.findNotationScheme(newNotation.getScheme());
		if (notationScheme != null) {
			notationScheme.putConcept(newNotation.getNotation(), this);
		}
	}

	/**
	 * @return the notation of this concept in the NotationScheme of that code, or null
	 */
	public String getNotation(String code) {
		// This returns the first notation whose scheme matches the code, or null when there is
		// none.
		for (Notation aNotation : getNotation()) {
			if (aNotation.getScheme().equals(code)) {
				return aNotation.getNotation();
			}
		}
		return null;
	}

	public void putCollection(String aCollection) {
		// A collection name is stored only once.
		if (!getCollection().contains(aCollection)) {
			getCollection().add(aCollection);
		}
	}

	//================================================================ USAGE

	@XmlElement
	public ReferringApplicationList getUsage() {
		if (usage == null) usage = new ReferringApplicationList();
		return usage;
	}

	public void setUsage(ReferringApplicationList someUsages) {
		usage = someUsages;
	}

	public ReferringApplication getApplicationUsage(String application) {
		return getUsage().getReferringApplication(application);
	}

	/** Replace the counts of the application of the given usage. */
	public void putApplicationUsage(ReferringApplication anUsage) {
		// Removing the old counts before adding the new ones leaves at most one entry per
		// application, and the new entry goes to the end of the list.
		ReferringApplication old = getApplicationUsage(anUsage.getApplication());
		if (old != null) {
			getUsage().remove(old);
		}
		getUsage().add(anUsage);
	}

	//================================================================ HTML

	/**
	 * @return the icon URL for the user language with [root] and the [fields] of this concept
	 *         substituted, "" when there is none
	 */
	public String getIconAdapted(SkosHtmlManager skosHtmlManager) {
		String language = skosHtmlManager.getLanguage();
		String anUrl = getIcon(language);
		// A missing or empty icon gives "" rather than null, so callers can concatenate the result
		// directly.
		if (anUrl == null || anUrl.isEmpty()) {
			return "";
		}
		// The application of the concept's scheme is used when it is set. Otherwise the manager's
		// application is used, and that choice decides the root that replaces [root].
		String userApplication = (inScheme == null) ? null : inScheme.getApplication();
		if (userApplication == null || userApplication.isEmpty()) {
			userApplication = skosHtmlManager.getApplication();
		}
		return Reflector.substituteURL(skosHtmlManager.getApplicationRoot(userApplication), this, anUrl, language);
	}

	/**
	 * @return the label of this concept in the user language, linked to its display URL if any
	 */
	public String toHtmlLabelUsage(SkosHtmlManager skosHtmlManager) {
		String aLabel = getPrefLabel(skosHtmlManager.getLanguage());
		// When there is no label in the user language, the handle is shown instead, and it is
		// HTML-escaped before being wrapped in a link.
		aLabel = Util.escapeHTMLEntities(aLabel == null ? getScheme_About() : aLabel);
		String display = (inScheme == null) ? "" : inScheme.getDisplayAdapted(skosHtmlManager, this);
		// When there is no display URL, the plain escaped label is returned without a link.
		if (display == null || display.isEmpty()) {
			return aLabel;
		}
		return "<a href=\"" + display + "\">" + aLabel + "</a>";
	}
}
