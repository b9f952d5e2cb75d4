package be.ralvatix.skos.core;

import be.ralvatix.skos.search.LabelMatchType;
import be.ralvatix.skos.search.SearchResult;
import be.ralvatix.skos.search.SearchUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A skos:ConceptScheme holding its concepts in memory, by about, with the aliases that redirect
 * to them, its NotationSchemes and its usages.
 */
@XmlRootElement(name = "conceptScheme")
public class ConceptScheme extends NoScheme {
	private static final long serialVersionUID = 1L;

	/** The concepts by about. */
	protected Map<String, Concept> concepts = new ConcurrentHashMap<String, Concept>();

	/** Maps an alias to the about of the concept it stands for. */
	protected Map<String, String> aliasses = new ConcurrentHashMap<String, String>();

	private LinkedList<NotationScheme> notations = new LinkedList<NotationScheme>();

	private SchemeUsageList usage = new SchemeUsageList();

	/** The concepts as JAXB reads and writes them, only while it does. */
	@XmlElement(name = "concept")
	private LinkedList<Concept> xmlConcepts;

	/** The prefix removed from the codes read from a source. */
	private String prefixToRemove;

	public ConceptScheme() {
	}

	public ConceptScheme(SkosManager managerInstance, String code) {
		super(managerInstance, code);
	}

	// Redeclared, as NotationScheme does: JAXB hides the inherited ones once a subclass overrides them.
	@Override
	@XmlElement(name = "namespace")
	public String getNamespace() {
		return namespace;
	}

	@Override
	@XmlElement(name = "uri")
	public String getUri() {
		return uri;
	}

	@Override
	@XmlElement
	public LinkedList<String> getSupraLanguage() {
		return super.getSupraLanguage();
	}

	//================================================================ CONCEPTS

	@Override
	@XmlTransient
	public synchronized LinkedList<Concept> getConcept() {
		return new LinkedList<Concept>(concepts.values());
	}

	void beforeMarshal(Marshaller marshaller) {
		xmlConcepts = getConcept();
	}

	void afterMarshal(Marshaller marshaller) {
		xmlConcepts = null;
	}

	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		if (xmlConcepts != null) {
			setConcept(xmlConcepts);
		}
		xmlConcepts = null;
	}

	@Override
	public synchronized Concept getConcept(String anAbout) {
		if (anAbout == null) {
			return null;
		}
		String key = SkosUtil.normalizeAbout(anAbout);
		Concept aConcept = concepts.get(key);
		if (aConcept == null && aliasses.containsKey(key)) {
			aConcept = concepts.get(aliasses.get(key));
		}
		return aConcept;
	}

	/**
	 * Store a concept under its about, replacing the one of the same about.
	 */
	@Override
	public synchronized Concept putConcept(Concept entry) {
		if (entry.getAbout() == null) {
			getErrors().add(getAbout() + ": a concept without about cannot be stored");
			return entry;
		}
		entry.setInScheme(this);
		concepts.put(entry.getAbout(), entry);
		return entry;
	}

	/**
	 * Store a concept under a given about.
	 * @return the stored concept
	 */
	public synchronized Concept putConcept(String anAbout, Concept entry) {
		entry.setAbout(anAbout);
		return putConcept(entry);
	}

	public synchronized void removeConcept(Concept entry) {
		removeMappings(entry);
		concepts.remove(entry.getAbout());
	}

	/**
	 * Forget the aliases and notations that lead to a concept.
	 */
	protected void removeMappings(Concept entry) {
		aliasses.values().removeIf(entry.getAbout()::equals);
		for (Notation aNotation : entry.getNotation()) {
			NotationScheme notationScheme = findNotationScheme(aNotation.getScheme());
			if (notationScheme != null) {
				notationScheme.removeConcept(aNotation.getNotation(), entry);
			}
		}
	}

	@Override
	public synchronized void setConcept(List<Concept> someEntries) {
		concepts.clear();
		for (Concept aConcept : someEntries) {
			putConcept(aConcept);
		}
	}

	/**
	 * Replace the concepts by newly read ones, forgetting the aliases and notations of the old.
	 */
	public synchronized void reloadConcept(List<Concept> someEntries) {
		for (Concept aConcept : concepts.values()) {
			removeMappings(aConcept);
		}
		setConcept(someEntries);
	}

	@XmlTransient
	public synchronized Map<String, Concept> getConceptMap() {
		return concepts;
	}

	@XmlTransient
	public LinkedList<Concept> getHasTopConcept() {
		LinkedList<Concept> tops = new LinkedList<Concept>();
		for (Concept aConcept : concepts.values()) {
			if (aConcept.isTopConcept()) {
				tops.add(aConcept);
			}
		}
		return tops;
	}

	@Override
	@XmlTransient
	public int getSize() {
		return concepts.size();
	}

	/**
	 * @return the number of concepts of the longest broader chain, 1 when the scheme is flat
	 */
	@XmlTransient
	public int getMaxDepth() {
		HashMap<String, Integer> depths = new HashMap<String, Integer>();
		int max = 1;
		for (Concept aConcept : concepts.values()) {
			max = Math.max(max, depth(aConcept, depths));
		}
		return max;
	}

	private int depth(Concept aConcept, HashMap<String, Integer> depths) {
		Integer known = depths.get(aConcept.getAbout());
		if (known != null) {
			return known;
		}
		depths.put(aConcept.getAbout(), 1); // a cycle stops here
		int result = 1;
		for (LocalLinkedConcept aBroader : aConcept.getBroader()) {
			Concept parent = getConcept(aBroader.getAbout());
			if (parent != null) {
				result = Math.max(result, depth(parent, depths) + 1);
			}
		}
		depths.put(aConcept.getAbout(), result);
		return result;
	}

	//================================================================ ALIASES

	/**
	 * Redirect an alias to a concept, kept too in the alias list of that concept (which the XML holds).
	 */
	public void putAlias(String origin, String handle) {
		if (origin == null || handle == null) {
			return;
		}
		aliasses.put(SkosUtil.normalizeAbout(origin), SkosUtil.normalizeAbout(handle));
		Concept aConcept = concepts.get(SkosUtil.normalizeAbout(handle));
		if (aConcept != null) {
			aConcept.putAlias(origin, null);
		}
	}

	@XmlTransient
	public Map<String, String> getAlias() {
		return aliasses;
	}

	//================================================================ AFTER LOADING

	@Override
	public synchronized void preLoadFinished() {
		for (Concept aConcept : concepts.values()) {
			aConcept.cleanRelations();
		}
		mapAlias();
		mapIndexLabel();
		ensureNarrower();
		ensureRelatedSymetry();
	}

	/** Map the aliases of the concepts to them. */
	protected void mapAlias() {
		for (Concept aConcept : concepts.values()) {
			for (LocalLinkedConcept anAlias : aConcept.getAlias()) {
				putAlias(anAlias.getAbout(), aConcept.getAbout());
			}
		}
	}

	/** Index the concepts in the NotationSchemes of their notations. */
	protected void mapIndexLabel() {
		for (Concept aConcept : concepts.values()) {
			for (Notation aNotation : aConcept.getNotation()) {
				NotationScheme notationScheme = findNotationScheme(aNotation.getScheme());
				if (notationScheme != null) {
					notationScheme.putConcept(aNotation.getNotation(), aConcept);
				}
			}
		}
	}

	/** Derive narrower from broader and broader from narrower. */
	protected void ensureNarrower() {
		for (Concept aConcept : concepts.values()) {
			for (LocalLinkedConcept aBroader : aConcept.getBroader()) {
				Concept parent = getConcept(aBroader.getAbout());
				if (parent != null) {
					parent.putNarrower(aConcept.getAbout(), aBroader.getCurrentStatus(), aBroader.getRelationQualifier());
				}
			}
			for (LocalLinkedConcept aNarrower : aConcept.getNarrower()) {
				Concept child = getConcept(aNarrower.getAbout());
				if (child != null) {
					child.putBroader(aConcept.getAbout(), aNarrower.getCurrentStatus(), aNarrower.getRelationQualifier());
				}
			}
		}
		hierarchized = true;
	}

	/** Make each related relation go both ways. */
	protected void ensureRelatedSymetry() {
		for (Concept aConcept : concepts.values()) {
			for (LocalLinkedConcept aRelated : aConcept.getRelated()) {
				Concept other = getConcept(aRelated.getAbout());
				if (other != null && other != aConcept) {
					other.putRelated(aConcept.getAbout(), aRelated.getCurrentStatus(), aRelated.getRelationQualifier());
				}
			}
		}
	}

	//================================================================ NOTATIONS

	@XmlElement(name = "notation")
	public LinkedList<NotationScheme> getNotation() {
		return notations;
	}

	/** Attach a NotationScheme, in place of the one of the same about. */
	public void putNotationScheme(NotationScheme aNotationScheme) {
		notations.removeIf(known -> known.getAbout().equals(aNotationScheme.getAbout()));
		notations.add(aNotationScheme);
	}

	/**
	 * @return the NotationScheme of that code, attached to this scheme or else registered in the manager
	 */
	NotationScheme findNotationScheme(String code) {
		for (NotationScheme aNotationScheme : notations) {
			if (aNotationScheme.getAbout().equals(code)) {
				return aNotationScheme;
			}
		}
		SkosManager skosManager = getManagerInstance();
		NoScheme aScheme = (skosManager == null) ? null : skosManager.getScheme(code);
		return (aScheme instanceof NotationScheme) ? (NotationScheme) aScheme : null;
	}

	//================================================================ USAGE

	@XmlElement(name = "usage")
	public SchemeUsageList getUsage() {
		return usage;
	}

	/**
	 * Take a list of usages, each belonging to this scheme unless it belongs to a NotationScheme.
	 */
	public void setUsage(SchemeUsageList someUsages) {
		usage = someUsages;
		for (SchemeUsage aUsage : someUsages) {
			if (!(aUsage.getInScheme() instanceof NotationScheme)) {
				aUsage.setInScheme(this);
			}
		}
		someUsages.index();
	}

	public boolean putSchemeUsage(SchemeUsage aUsage) {
		if (aUsage.getInScheme() == null) {
			aUsage.setInScheme(this);
		}
		return usage.put(aUsage);
	}

	/**
	 * @return the sum over the concepts of the total uses by the application
	 */
	public int applicationUsageTotal(String application) {
		int total = 0;
		for (ReferringApplication counts : getConceptReferringApplication(application).values()) {
			total += counts.getTotal();
		}
		return total;
	}

	/**
	 * @return the counts of the application for each concept it uses, by about
	 */
	public LinkedHashMap<String, ReferringApplication> getConceptReferringApplication(String application) {
		LinkedHashMap<String, ReferringApplication> result = new LinkedHashMap<String, ReferringApplication>();
		for (Concept aConcept : concepts.values()) {
			ReferringApplication counts = aConcept.getApplicationUsage(application);
			if (counts != null) {
				result.put(aConcept.getAbout(), counts);
			}
		}
		return result;
	}

	//================================================================ SEARCH

	@XmlTransient
	public String getPrefixToRemove() {
		return prefixToRemove;
	}

	public void setPrefixToRemove(String aPrefix) {
		prefixToRemove = aPrefix;
	}

	@Override
	public ArrayList<SearchResult> labelMatch(String query, String language, LabelMatchType type) {
		return SearchUtil.labelMatch(getManagerInstance(), query, language, type, getConcept());
	}
}
