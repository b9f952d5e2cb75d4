package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.skos.html.LocalError;
import be.ralvatix.skos.html.SkosHtmlManager;
import be.ralvatix.skos.search.LabelMatchType;
import be.ralvatix.skos.search.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Interface for all NoSkos schemes, i.e.:<br>
 * ConceptScheme<br>
 * DublinCore<br>
 * NotationScheme
 *
 */

public interface SchemeInterface {
	/** is used to link items in different schemes with the help of the namespace-part of the handle for a concept */
	public static final char separator='_';// METADATA keep it public for (de)serialisation
	public static final char fieldSeparator='\t';// METADATA keep it public for (de)serialisation
	/** namespace protocol for Sesame **/
	final static String SESAME_NAMESPACE="ConceptScheme:";
	/** In browser URI space, a '*' at end of a prefix stands for not required extra content
	 * (e.g. schemeID, Id)
	 */
	final static char joker_0_n='*';
	/** used to display multiple search pieces (string delimted by a space)
	 */
	final static char pieceBoundary=' ';
	/** The standard SKOS name space.*/
	final static String skosNamespace = "http://www.w3.org/2004/02/skos/core#";

	/**
	 * Search in the present ConcepScheme for a concept with <br>
	 * the about = the aValue parameter<br>
	 * or a notation = the aValue parameter provided the present scheme has the same URL as definitscheme<br>
	 * @param aValue aString
	 * @return the concept or null
	 */
	Concept findAbout_Concept(String aValue);

	/** @return the value of the <b>about</b> element of the Scheme*/
	String getAbout();

	/** The local application using the manager.*/
	String getApplication();

	/** Return the URI for a given about value of the GlobalClassification
	 * @param anAbout the about value to convert into an URI
	 * @return URI with the following structure namespace#anAbout
	 ********************************* getAbout_About ***/
	String getAbout_About(String anAbout);

	/**
	 * Return the URI for a given handle
	 * @param anAbout  handle URI.
	 * Namespace#aboutValue _!! reference prefix and handle suffix
	 * @return URL without the prefix and suffix like Scheme1_0
	 ********************************* getAbout_Concept ***/
	String getAbout_Concept(String anAbout);

	/** @return the collection of concepts of this ConceptScheme*/
	Collection<Concept> getConcept();

	/** Get a list of concepts corresponding to a list of concept URI's
	 * @param about the URI's of the requested concepts
	 * @return the list of concepts
	 */
	LinkedList<Concept> getConcept(Collection<String> about);

	/** Return the concept corresponding to an about value
	 * @param anAbout the identification of the requested concept
	 * @return the concept or null
	 ********************************* getConcept() ***/
	Concept getConcept(String anAbout);

	/** getDisplay()
	 * @return The list of paths to the servlet(s) to display concepts, links or collections
	 */
	UrlList getDisplay();

	public String getDisplay(String language);

	/** Adapt a given display pattern with the information in a concept
	 * @param requestManager the current manager handling the users request of the application, can be null
	 * to use the interface with a full URL without a substitute for the current scheme
	 * @param aConcept  a concept having an about
	 * @return an URL to display the concept and other things not yet specified
	 */
	 String getDisplayAdapted(SkosHtmlManager requestManager, Concept aConcept);

	 /** Return the url path to the servlet that can be called to create data
	 * @return getCreate()
	 *******************************/
	 UrlList getCreate();

	 /**
	 * @param language
	 * @return String
	 */
	String getCreate(String language);

	/**
	 * @param requestManager
	 * @return String
	 */
	String getCreateAdapted(SkosHtmlManager requestManager);

	/** The internal note for the skos manager to display
	 * @return the string or null
	 */
	String getInternalNote();

	/**
	 * @return getHelp()
	 ***************************/
	UrlList getHelp();

	/**
	 * @param language String
	 * @return getHelp(String)
	 ***************************/
	String getHelp(String language);

	/**
	 * Determine with the information in a SkosHtmlManager if the scheme has a default help
	 * URL. If yes adapt the URL with the default parameters in the requestManager, i.e user and language
	 * The result is MUST NOT be null
	 * @param requestManager current usage information of the user
	 * @return URL
	 */
	String getHelpAdapted(SkosHtmlManager requestManager);

	/** Scheme Icon URL-String.
	 * @see ConceptScheme.getIcon(String)
	 * @return String URL-String pointing to an image or null
	 ******************************/
	UrlList getIcon();


	/**
	 * @param language String
	 * @return getIcon(String)
	 *****************************/
	String getIcon(String language);

	/**
	 * Determine with the information in a SkosHtmlManager if the scheme has a default icon
	 * URL. If yes adapt the URL with the default parameters in the requestManager, i.e user and language
	 * The result is MUST NOT be null
	 * @param requestManager
	 * @return URL
	 */
	String getIconAdapted(SkosHtmlManager requestManager);

	/** skos:id
	 * @return the namespace, in <br>
	 * <scheme about=668 where it is 668.<br>
	 * It may be null.
	 ********************************* getNamespace ***/
	public String getNamespace();
	/** @return the handle of the ConceptScheme (without the namespace, without blanks).
	********************************* getUri() ***/
	String getUri();

	TermList getTitle();
	TermList getDescription();
	TermList getRights();

	String getTitle(String language);
	String getDescription(String language);
	String getRights(String language);
	/**
	 * Store a concept into the container of concepts
	 * @param aConcept Concept
	 * @return the concept placed in the ConceptScheme, null if not stored
	 */
	Concept putConcept(Concept aConcept);
	/**
	 * Substitute the entire list with the new list
	 */
	void putHelp(String entry, String language);
	void putDisplay(String entry, String language);
	/**
	 * Substitute the entire list with the new list
	 */
	void putCreate(String entry, String language);
	void putIcon(String entry, String language);

	/** If the current Scheme has no title with the language of the new title put this new element.
	 * If the current Scheme has already a title with the same language discard the new element.
	 * @param language the language of the new title
	 * @param format the format of the new title
	 * @param value the new title
	 * @param status the new title
	 */
	void putTitle(String language, TermFormat format, String value, Status status);
	/** If the current Scheme has no description with the language of the new description put this new element.
	 * If the current Scheme has already a description with the same language discard the new element.
	 * @param language the language of the new description
	 * @param format the format of the new description
	 * @param value the new description
	 * @param status the new description
	 */
	void putDescription(String language, TermFormat format, String value, Status status);
	/** If the current Scheme has no right with the language of the new right put this new element.
	 * If the current Scheme has already a right with the same language discard the new element.
	 * @param language the language of the new right
	 * @param format the format of the new right
	 * @param value the new right
	 * @param status the new right
	 */
	void putRights(String language, TermFormat format, String value, Status status);
	/********************************* setAbout() ***/
	void setAbout(String about);
	void setApplication(String application);
	/**
	 * Copy al the Concepts into the scheme replacing any existing ones.
	 * @param concept List
	 */
	void setConcept(List<Concept> concept);
	/** Replace the entire list with the new list
	 * during deserialisation.
	 */
	void setDisplay(UrlList display);
	/**
	 * Replace the entire list with the new list
	 * during deserialisation.
	 */
	void setCreate(UrlList create);
	/** The internal note for the skos manager to display
	 */
	void setInternalNote(String internalNote);
	void setHelp(UrlList help);
	void setIcon(UrlList icon);
	void setNamespace(String namespace);
	void setUri(String uri);
	void setTitle(TermList term);

	int getSize();

	/**
	 * Search in the concept scheme for labels and notes that match
	 * a filter, i.e <code>regx</code> or simple
	 * @param regx String
	 * @param language String
	 * @param matchType LabelMatchType
	 *
	 * @return ArrayList<SearchResult>
	 */
	ArrayList<SearchResult> labelMatch(String regx, String language, LabelMatchType matchType);

	/**
	 * @param aNotation String
	 * @param targetScheme String
	 * @return Concept
	 */
	Concept getNotationConcept(String aNotation, String targetScheme);

	SkosManager getManagerInstance();

	void setManagerInstance(SkosManager managerInstance);

	void preLoadFinished();

	public LocalError getErrors();

	public void setErrors(LocalError errors);

	public Date getLastLoaded();

	public String toStringLastLoaded();

	void setLastLoaded(Date lastLoaded);

	public LinkedList<String> getSupraLanguage();

	public void setSupraLanguage(LinkedList<String> supraLanguage);

	public LinkedList<String> getCreator();

	public void setCreator(LinkedList<String> creator);

	public LinkedList<String> getContributor();

	public void setContributor(LinkedList<String> contributor);

	void addCreator(String aCreator);

	void addContributor(String aContributor);

	/**
	 * @return true if the scheme contains one or more hierarchies with narrower/narrower or broader/broder relations
	 */
	public boolean isHierarchized();

	/**
	 * @return a concept representing the whole scheme
	 */
	public Concept getConceptRepresentation();

	/**
	 * Return the set of status to which can change a status from a given profile.
	 * @param aProfile Profile
	 * @param status the current status
	 * @return status change. The current status is included. If no change is possible, only the current status is returned
	 */
	public LinkedList<Status> getPossibleStatus(Profile aProfile, Status status, Status[][] previousNextStatus);

	public long getLoadTime();

	/** The following methods are used to estimate the load time and size in memory of this scheme
	 */
	public void setLoadTime(boolean start);

	public long getMemorySpace();

	public void setMemorySpace(boolean start);
}
