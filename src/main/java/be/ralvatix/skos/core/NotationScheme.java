package be.ralvatix.skos.core;

import be.ralvatix.skos.search.LabelMatchType;
import be.ralvatix.skos.search.SearchResult;
import be.ralvatix.skos.search.SearchUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

/**
 * A scheme that indexes the concepts of a primary ConceptScheme by an alternate notation.
 * <p>
 * The concepts physically live in the primary ConceptScheme; this scheme only maps notations (and aliases of
 * notations) to them. Display, create, help, icon and title fall back to the primary when not set here.
 * <p>
 * See {@link NoScheme}
 */
@XmlType(propOrder =
{ "title", "description", "creator", "contributor", "namespace", "uri", "supraLanguage", "help", "icon", "display",
        "create", "internalNote" })
public class NotationScheme extends NoScheme
{
	private static Logger log = Logger.getLogger(NotationScheme.class);

	// Most fallback getters and all delegating methods dereference primary, so it must be set
	// before they are called. The no-argument constructor leaves it null until setPrimary runs.
	private ConceptScheme primary;

	/**
	 * Maps a normalized notation to its concept.
	 * <p>
	 * This object is backed by a ConcurrentHashMap.
	 */
	protected Map<String, Concept> conceptsMap = new ConcurrentHashMap<String, Concept>();

	/**
	 * Maps an alias notation to the current notation.
	 */
	protected Map<String, String> redirections = new ConcurrentHashMap<String, String>();

	public NotationScheme()
	{

	}

	public NotationScheme(SkosManager managerInstance, String code)
	{
		super(managerInstance, code);
	}

	public NotationScheme(SkosManager managerInstance, String code, ConceptScheme aPrimaryList)
	{
		super(managerInstance, code);
		setPrimary(aPrimaryList);
	}

	// The entry code is appended to this scheme's about with an underscore: about "DDC" and entry
	// "510" give "DDC_510".
	@Override
	public String getAbout_About(String entryCode)
	{
		return getAbout() + '_' + entryCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@XmlElement
	@Override
	public UrlList getDisplay()
	{
		return super.getDisplay();
	}

	@XmlElement
	@Override
	public UrlList getCreate()
	{
		return creates;
	}

	@XmlElement
	@Override
	public String getInternalNote()
	{
		return super.getInternalNote();
	}

	@XmlElement
	@Override
	public UrlList getHelp()
	{
		return helps;
	}

	@XmlElement
	@Override
	public UrlList getIcon()
	{
		return super.getIcon();
	}

	/**
	 * Get one or more title.
	 */
	@Override
	@XmlElement
	public TermList getTitle()
	{
		return super.getTitle();
	}

	@XmlElement
	@Override
	public TermList getDescription()
	{
		return super.getDescription();
	}

	@XmlElement(name = "namespace")
	@Override
	public String getNamespace()
	{
		return namespace;
	}

	/**
	 * Returns the URI identifier of the Concept scheme
	 * 
	 * @return The URI identifier as a string.
	 */
	@XmlElement(name = "uri")
	@Override
	public String getUri()
	{
		return uri;
	}
	
	@Override
	public String getAbout_Concept(String handle)
	{
		Concept anEntry = findAbout_Concept(handle);
		return anEntry.getScheme_About();
	}

	@Override
	@XmlTransient
	public synchronized LinkedList<Concept> getConcept()
	{
		// The concepts live in the primary, so this returns the primary's full list, not only the
		// concepts indexed here.
		return primary.getConcept();
	}

	/**
	 * From a collection of notations, return a linked list of concepts.
	 * 
	 * @param handles
	 *        the notations to look up
	 * @return list of the concepts found, or an empty list if nothing is found, or null if the given collection is
	 *         null.
	 */
	@Override
	public synchronized LinkedList<Concept> getConcept(Collection<String> handles)
	{
		if (handles == null)
			return null;
		LinkedList<Concept> result = new LinkedList<Concept>();
		for (String anHandle : handles)
		{
			Concept anEntry = getConcept(anHandle);
			if (anEntry != null)
				result.add(anEntry);
		}
		return result;
	}

	/**
	 * From a notation (or an alias of it), searches the matching concept.
	 * 
	 * @param aNotation
	 *        the notation
	 * @return the concept, or null if not in the list.
	 */
	@Override
	public synchronized Concept getConcept(String aNotation)
	{
		if (aNotation == null)
			return null;
		// Keys are stored normalized by putConcept and putAlias, so the lookup must normalize the
		// same way or it will miss.
		aNotation = SkosUtil.normalizeAbout(aNotation);
		if (aNotation.length() == 0)
			return null;
		synchronized (this)
		{
			// A direct notation wins over an alias with the same key.
			if (conceptsMap.containsKey(aNotation))
				return conceptsMap.get(aNotation);
			// An alias is followed one step only: its target is looked up in conceptsMap and not
			// in redirections again. An alias whose target is absent returns null without asking
			// the primary.
			if (redirections.containsKey(aNotation))
			{
				return conceptsMap.get(redirections.get(aNotation));
			}
		}
		// Only reached when neither a notation nor an alias matched.
		if (primary.isDynamic()) // a dynamic primary may resolve the notation itself
			return primary.getNotationConcept(getAbout(), aNotation);
		log.debug(aNotation + " not found in notation " + getAbout());
		return null;
	}

	@XmlTransient
	public synchronized Map<String, Concept> getConceptMap()
	{
		return conceptsMap;
	}

	/**
	 * Get the best language URL for display, falling back to the primary.
	 * 
	 * @param language
	 *        the required user language (isocode) of the ui.
	 * @return the display URL, or the one of the primary if none here.
	 */
	@Override
	public String getDisplay(String language)
	{
		String display = super.getDisplay(language);
		if (display == null)
			display = primary.getDisplay(language);
		return display;
	}

	/**
	 * Get the best language URL for creating a new entry
	 * 
	 * @param language
	 *        The required user language (isocode) of the ui.
	 * @return the create URL, or the one of the primary if no create list is set here.
	 */
	@Override
	public String getCreate(String language)
	{
		// The fallback applies only when no create list is set at all. A list without this
		// language gives that list's answer, unlike getHelp, which falls back per language.
		if (creates == null)
			return primary.getCreate(language);
		return creates.getLing(language);
	}

	/**
	 * Get the help URL, falling back to the help of the primary.
	 * 
	 * @param language
	 *        the required user language (isocode) of the ui.
	 * @return The (possibly null) value.
	 */
	@Override
	public String getHelp(String language)
	{
		// Falls back whenever this language has no help here. Both helps lists are dereferenced
		// directly, so they must be non-null.
		if (helps.getLing(language) == null)
			return primary.helps.getLing(language);
		else
			return helps.getLing(language);
	}

	/**
	 * Get the adapted icon by language, falling back to the icon of the primary.
	 * 
	 * @param language
	 *        the required user language (isocode) of the ui.
	 * @return the url of an image
	 */
	@Override
	public String getIcon(String language)
	{
		String icon = super.getIcon(language);
		if (icon == null)
			icon = primary.getIcon(language);
		return icon;
	}

	/**
	 * @return the primary ConceptScheme or null
	 */
	@XmlTransient
	public ConceptScheme getPrimary()
	{
		return primary;
	}

	@XmlTransient
	public Map<String, String> getAlias()
	{
		if (redirections == null)
			redirections = new ConcurrentHashMap<String, String>();
		return redirections;
	}

	/**
	 * @param language
	 *        the required user language (isocode) of the ui.
	 * @return the title in that language, or the one of the primary if none here.
	 */
	@Override
	public String getTitle(String language)
	{
		String aTitle = super.getTitle(language);
		if (aTitle == null)
			aTitle = primary.getTitle(language);
		return aTitle;
	}

	@XmlTransient
	public SchemeUsageList getUsage()
	{
		return primary.getUsage();
	}

	/**
	 * This scheme cannot receive concepts without a key. Call {@link #putConcept(String, Concept)} instead.
	 */
	@Override
	public Concept putConcept(Concept entry)
	{
		// The entry is returned unchanged and is not indexed. The message only goes to the log and
		// to the error list.
		String message = "IndexingAuthorityList cannot receive concepts without an index key";
		log.error(message);
		getErrors().add(message);
		return entry;
	}

	/**
	 * Add a concept to this scheme.
	 * <p>
	 * A concept not yet in any scheme is also put in the primary ConceptScheme.
	 * 
	 * @param indexCode
	 *        the identifier used to index the given concept
	 * @param entry
	 *        the entry to index
	 */
	public synchronized void putConcept(String indexCode, Concept entry)
	{
		if (indexCode == null)
			return;
		indexCode = SkosUtil.normalizeAbout(indexCode);
		if (indexCode.length() == 0)
			return;
		// Replaces any concept already indexed under the same normalized notation.
		conceptsMap.put(indexCode, entry);
		if (entry.getInScheme() == null) // it may be that the notation is not part of an existing ConceptScheme
			primary.putConcept(entry);
	}

	/**
	 * Remove a concept from this scheme if it is the one indexed by the given key.
	 * 
	 * @param indexCode
	 *        the key that was used to index the given concept
	 * @param entry
	 *        the entry to remove
	 */
	public synchronized void removeConcept(String indexCode, Concept entry)
	{
		if (indexCode == null)
			return;
		indexCode = SkosUtil.normalizeAbout(indexCode);
		if (indexCode.length() == 0)
			return;
		// Identity comparison: the key is removed only if it still points to this very object, so
		// a key since re-pointed to another concept is kept.
		if (entry == conceptsMap.get(indexCode))
			conceptsMap.remove(indexCode);
	}

	/**
	 * Register an alias notation redirecting to another notation.
	 */
	public void putAlias(String origin, String handle)
	{
		if (origin == null)
			return;
		if (handle == null)
			return;
		origin = SkosUtil.normalizeAbout(origin);
		if (origin.length() == 0)
			return;
		handle = SkosUtil.normalizeAbout(handle);
		if (handle.length() == 0)
			return;
		// A later alias for the same origin overwrites the earlier one. The target is not checked
		// to exist.
		redirections.put(origin, handle);
	}

	/**
	 * Set the concepts of this scheme from a given list.
	 * <p>
	 * Concepts not yet in any scheme are put in the primary ConceptScheme.
	 * 
	 * @param someEntries
	 *        a list of concepts
	 */
	@Override
	public synchronized void setConcept(List<Concept> someEntries)
	{
		for (Concept anEntry : someEntries)
		{
			Concept newEntry = anEntry;
			if (anEntry.getInScheme() == null)
				newEntry = primary.putConcept(anEntry);
			// The key is the concept's notation in this scheme, not passed through normalizeAbout
			// as putConcept does.
			conceptsMap.put(newEntry.getNotation(getAbout()), newEntry);
		}
	}

	/**
	 * For JAXB. Set the conceptsMap list for this notation system.
	 * <p>
	 * The primary ConceptScheme is NOT updated!
	 * 
	 * @param someEntries
	 *        a map of concepts
	 */
	public synchronized void setConceptMap(Map<String, Concept> someEntries)
	{
		// The given map is used as is, not copied. Lookups then share its thread behaviour, and
		// the primary is not updated.
		conceptsMap = someEntries;
	}

	/**
	 * @param aPrimaryList
	 *        the primary ConceptScheme
	 */
	public void setPrimary(ConceptScheme aPrimaryList)
	{
		if (aPrimaryList == null)
			return;
		primary = aPrimaryList;
		// Passing null keeps the previous primary and does not register anything.
		aPrimaryList.putNotationScheme(this); // attach this scheme to the primary
	}

	public void setAlias(Map<String, String> redirections)
	{
		this.redirections = redirections;
	}

	/**
	 * For JAXB. Register the given usages to the primary ConceptScheme.
	 * 
	 * @param knownIndexes
	 *        the list of SchemeUsage objects that will be registered to the primary
	 */
	public void setUsage(SchemeUsageList knownIndexes)
	{
		for (SchemeUsage applicationEntry : knownIndexes)
			putSchemeUsage(applicationEntry);
	}

	/**
	 * Add a usage to the primary ConceptScheme and mark the registered usage as belonging to this scheme.
	 * 
	 * @param aRoleUsage
	 *        the reference to a SchemeUsage object
	 * @return the result of registering the usage in the primary
	 */
	public synchronized boolean putSchemeUsage(SchemeUsage aRoleUsage)
	{
		boolean result = primary.putSchemeUsage(aRoleUsage);
		// Re-fetched from the primary so that the object marked with this scheme is the one the
		// primary holds.
		aRoleUsage = primary.getUsage().find(aRoleUsage.getApplication(), aRoleUsage.getRole());
		aRoleUsage.setInScheme(this);
		return result;
	}

	@Override
	public ArrayList<SearchResult> labelMatch(String prefix, String userLanguage, LabelMatchType matchType)
	{
		// Searches only concepts indexed under a notation here; aliases are not searched.
		return SearchUtil.labelMatch(getManagerInstance(), prefix, userLanguage, matchType, getConceptMap().values());
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Here, the number of indexed notations.
	 */
	@Override
	@XmlTransient
	public int getSize()
	{
		// Counts notation keys: a concept indexed under two notations counts twice, and aliases do
		// not count.
		return conceptsMap.size();
	}

	@XmlElement
	@Override
	public LinkedList<String> getCreator()
	{
		return creators;
	}

	@Override
	public void setCreator(LinkedList<String> creators)
	{
		this.creators = creators;
	}

	@XmlElement
	@Override
	public LinkedList<String> getContributor()
	{
		return contributors;
	}

	@Override
	public void setContributor(LinkedList<String> contributors)
	{
		this.contributors = contributors;
	}

	@XmlElement
	@Override
	public LinkedList<String> getSupraLanguage()
	{
		if (supraLanguage == null)
			supraLanguage = new LinkedList<String>();
		return supraLanguage;
	}

}
