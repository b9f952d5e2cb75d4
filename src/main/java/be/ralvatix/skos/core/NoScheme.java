package be.ralvatix.skos.core;

import be.ralvatix.beans.Reflector;
import be.ralvatix.rdf.changes.Power;
import be.ralvatix.rdf.changes.Status;
import be.ralvatix.skos.html.LocalError;
import be.ralvatix.skos.html.SkosHtmlManager;
import be.ralvatix.skos.search.LabelMatchType;
import be.ralvatix.skos.search.SearchResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;
import org.openrdf.model.Namespace;
import org.openrdf.model.URI;
import org.openrdf.model.impl.NamespaceImpl;

/**
 * A place holder for a ConceptScheme that could not be found anywhere.
 **/
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType( propOrder = {"title","description","rights","creator","contributor",
        "namespace", "uri","supraLanguage","help","icon","display","create","internalNote"})
public class NoScheme implements SchemeInterface, Comparable<SchemeInterface>,URI{

    private static final long serialVersionUID=1L;
    private static Logger log = Logger.getLogger(NoScheme.class);
   
    protected transient SkosManager managerInstance= null;
    protected Concept conceptRepresentation= null;
    protected String application;
    protected LinkedList<String> creators;
    protected LinkedList<String> contributors;
    protected UrlList helps = new UrlList();
    protected UrlList creates = new UrlList();
    
    /**
     * The URI under which this full scheme would be identified if available on the web
     */
    protected String uri;

    /**
     * The Namespace of the members of this concept scheme
     */
    protected String namespace;

    /**
     * If true it means that all the "nears" have been computed. */
    protected boolean hierarchized=false;

    /**
     * When was this scheme last loaded into memory
     */
    private Date lastLoaded=new Date();
    
    /**
     * The languages to be displayed up front. Seldomly used.
     */
    protected LinkedList<String> supraLanguage;
    
    /**
     * The load time.
     */
    private long loadTime=0L;
    
    /**
     * The memory space used in bytes.
     */
    private long memorySpace=0L;
    
    public NoScheme(){
        conceptRepresentation = new Concept();
    }
    
    /**
     * The typical use of this operation  is to prepare 
     *a scheme to be added to a list of schemes. 
     *The instance is not filled with any value apart
     *from the about.  
     * @param managerInstance : the controlling structure
     * @param code : the about of the scheme
     **/
    public NoScheme(SkosManager managerInstance, String code){
       
        conceptRepresentation = new Concept(managerInstance.getMetaScheme());
        this.setAbout(code);
        this.setManagerInstance(managerInstance);
    }
    
    
    /**
     * Find the concept identified by its bear about
     * @param aAbout the about, with or without the scheme prefix.
     * @return the matching concept if found 
     **/
    @Override
    public synchronized Concept findAbout_Concept(String aAbout){
    	if (aAbout==null || aAbout.length()==0) return null;
	String entryAbout=aAbout;
	String mainAbout=getAbout();
	if (entryAbout.startsWith(mainAbout + '_')) {
	    entryAbout=entryAbout.substring(mainAbout.length()+1);
	}
    	return getConcept(entryAbout);
    }
    
    /**
     * The phantom class has no concepts
     */
    @Override
    @XmlTransient
    public synchronized LinkedList<Concept> getConcept(){
        return null;
    }

    @XmlTransient
    public LinkedList<Concept> getConceptInMemory() {
        return getConcept();
    }

    @Override
    public synchronized LinkedList<Concept> getConcept(Collection<String> someAbouts) {
        return null;
    }

    @Override
    public synchronized Concept getConcept(String aAbout) {
        return null;
    }
    
    /**
     * The about of the scheme, taken from its concept representation
     * @return The About or null if there is no concept representation.
     */
    @Override
    @XmlAttribute(required=true)
    @XmlID
    public String getAbout() {
	if (conceptRepresentation == null)
	    return null;
	return conceptRepresentation.getAbout();
    }
    
    //*********************************************************************************
    //***********    SIMPLE GETTERS 
    //********************************************************************************
    /**
     * Get the scheme about bear a prefix.
     * @return the bear about of the concept with the scheme prefix.
     */
    @Override
    public String getAbout_About(String aAbout) {
    	String schemeAbout=getAbout();
	String prefix=schemeAbout + '_';
	if (aAbout.startsWith(prefix)) return aAbout;
	return prefix+aAbout;
    }
    
    @Override
    public String getAbout_Concept(String aAbout) {return null;}

    /**
     *A list of Display to be applied to display this instance of the scheme  
     **/
    @Override
    @XmlElement
    public UrlList getDisplay(){
	if (conceptRepresentation==null) return null;
	return conceptRepresentation.getUrl();
    }
    
    /**
     * List of Uri for creating an instance of this scheme
     **/
    @Override
    @XmlElement
    public UrlList getCreate() {
        return creates;
    }
    /**
     * The internal note of the scheme
     **/
    @Override
    @XmlElement
    public String getInternalNote() {
	if (conceptRepresentation==null) return null;
	return conceptRepresentation.getInternalNote();
        
    }

    /**
     * List of Uri for displaying help
     **/
    @Override
    @XmlElement
    public UrlList getHelp() {
        return helps;
    }
    
    /**
     * An icon to be used instead of the name
     **/
    @Override
    @XmlElement
    public UrlList getIcon(){
	if (conceptRepresentation==null) return null;
        return conceptRepresentation.getIcon();
    }
    /**
     * The scheme to be displayed.
     **/
    @Override
    @XmlElement
    public TermList getTitle(){
	if (conceptRepresentation==null) return null;
        return conceptRepresentation.getPrefLabel();
    }
    /**
     * The Description of the Scheme
     **/
    @Override
    @XmlElement
    public TermList getDescription(){
	if (conceptRepresentation==null) return null;
        return conceptRepresentation.getScopeNote();
    }
    /**
     * The rights of this scheme
     **/
    @Override
    @XmlElement
    public TermList getRights(){
	if (conceptRepresentation==null) return null;
        return conceptRepresentation.getEditorialNote();
    }
    /**
     * The namespace of this scheme
     **/
    @Override
    @XmlElement(name="namespace")
    public String getNamespace(){
	return namespace;
    }
    /**
     * The URI under which this full scheme would be identified if available on the web
     **/
    @Override
    @XmlElement(name="uri")
    public String getUri(){
	return uri;
    }
    
    /**
     * The RIO namespace.
     * @return null if none.
     */
    @XmlTransient
    public Namespace getRioNamespace(){
        if (namespace==null) return null;
	return new NamespaceImpl(getAbout(), namespace);
    }
    
    /**
     * Fill the scheme namespace with the one provided by Sesame
     * @param aNamespace
     */
    public void setRioNamespace(Namespace aNamespace){
	this.setNamespace(aNamespace.getName());
    }
    
    @Override
    public String getDisplay(String lang) {
	if (conceptRepresentation==null) return null;
	return conceptRepresentation.getUrl(lang);
    }

    
    @Override
    public String getDisplayAdapted(SkosHtmlManager skosHtmlManager, Concept activeConcept) {
        if (conceptRepresentation==null) return null;
	UrlList display=conceptRepresentation.getUrl();
	if (display==null) return "";
	String language= skosHtmlManager.getLanguage();
	String anUrl=display.getLing(language);
	if (anUrl==null||anUrl.length()==0) return "";
	String userApplication = getApplication();
	if (userApplication==null || userApplication.length()==0) userApplication=skosHtmlManager.getApplication();
	String applicationRoot=skosHtmlManager.getApplicationRoot(userApplication);
	anUrl=Reflector.substituteURL(applicationRoot, activeConcept, anUrl, language);
	return anUrl;
    }
    

    @Override
    public String getCreate(String lang) {
        return creates.getLing(lang);
    }


    @Override
    public String getCreateAdapted(SkosHtmlManager skosHtmlManager) {
	if (creates == null)
	    return "";
	String language = skosHtmlManager.getLanguage();
	String anUrl = creates.getLing(language);
	if (anUrl == null || anUrl.length() == 0)
	    return "";

	String userApplication = getApplication();
	if (userApplication == null || userApplication.length() == 0)
	    userApplication = skosHtmlManager.getApplication();
	String applicationRoot = skosHtmlManager
		.getApplicationRoot(userApplication);

	// The scheme itself is used for substituting the url
	anUrl = Reflector.substituteURL(applicationRoot, this, anUrl,
		language);
	return anUrl;
    }
    
    @Override
    public String getHelp(String lang) {
        return helps.getLing(lang);
    }
    @Override
    public String getHelpAdapted(SkosHtmlManager skosHtmlManager) {
	if (helps == null)
	    return "";
	String language = skosHtmlManager.getLanguage();
	String anUrl = helps.getLing(language);
	if (anUrl == null || anUrl.length() == 0)
	    return "";

	String userApplication = getApplication();
	if (userApplication == null || userApplication.length() == 0)
	    userApplication = skosHtmlManager.getApplication();
	String applicationRoot = skosHtmlManager
		.getApplicationRoot(userApplication);

	// The scheme itself is used for substituting the url
	anUrl = Reflector.substituteURL(applicationRoot, this, anUrl,
		language);
	return anUrl;
    }
    
    
    @Override
    public String getIcon(String lang) {
	if (conceptRepresentation==null) return null;
	return conceptRepresentation.getIcon(lang);
    }
    

    @Override
    public String getIconAdapted(SkosHtmlManager skosHtmlManager) {
	if (conceptRepresentation==null) return null;
	return conceptRepresentation.getIconAdapted(skosHtmlManager);
    }
    
    @Override
    public String getTitle(String lang) {
	if (conceptRepresentation==null) return null;
	return conceptRepresentation.getPrefLabel(lang);
    }
    
    @Override
    public String getDescription(String lang) {
	if (conceptRepresentation==null) return null;
	return conceptRepresentation.getScopeNote(lang);
    }
    
    @Override
    public String getRights(String lang) {
	if (conceptRepresentation==null) return null;
	return conceptRepresentation.getEditorialNote(lang);
    }
    @Override
    public synchronized Concept putConcept(Concept aEntry){
	return aEntry;
    }
    
   
    @Override
    public void putHelp(String aHelp, String lang) {
       helps.setLing(lang, aHelp);
        
    }
    @Override
    public void putDisplay(String aDisplay, String lang) {
        conceptRepresentation.putUrl(lang,aDisplay);
        
    }
 
    @Override
    public void putCreate(String aCreate, String lang) {
        creates.setLing(lang, aCreate);
        
    }
    @Override
    public void putIcon(String aIcon, String lang) {
        conceptRepresentation.putIcon(lang, aIcon);
        
    }
    @Override
    public void putTitle(String aPrefLabel, TermFormat format, String lang, Status aStatus) {
        conceptRepresentation.putPrefLabel(lang, format, aPrefLabel,null, aStatus);
        
    }
    @Override
    public void putDescription(String aScopeNote, TermFormat format, String lang, Status aStatus) {
        conceptRepresentation.putScopeNote(lang, format, aScopeNote, aStatus);
        
    }
    @Override
    public void putRights(String aEditorialNote, TermFormat format, String lang, Status aStatus) {
        conceptRepresentation.putEditorialNote(lang, format, aEditorialNote, aStatus);
        
    }
    //********************************************************************************
    //******************        Setters          ****************************************
    //********************************************************************************
    @Override
    public void setAbout(String aName){
        conceptRepresentation.setAbout(aName);
    }
   
    @Override
    public synchronized void setConcept(List<Concept> someEntries){
    }
    

    /**
     * A list of Display to be applied to display this instance of the scheme  
     **/
    @Override
    public void setDisplay(UrlList someDisplayUrls){
        
        conceptRepresentation.setUrl(someDisplayUrls);
    }
    /**
     * The LIst of Uri for creating an instance of this scheme
     **/
    @Override
    public void setCreate(UrlList someCreateUrls) {
        creates = someCreateUrls;
    }

    /**
     * The View InternalNote of a Scheme is the InternalNote of its Concept representation
     */
    @Override
    public void setInternalNote(String theNote) {
	conceptRepresentation.setInternalNote(theNote);
    }

    /**
     * List of Uri for displaying help
     **/
    @Override
    public void setHelp(UrlList someHelpUrls) {
        helps = someHelpUrls;
    }
    
    
    /**
     * An icon to be used instead of the name
     **/
    @Override
    public void setIcon(UrlList someIcons){
        conceptRepresentation.setIcon(someIcons);
    }
    
    /**
     * The namespace of this scheme
     **/
    @Override
    public void setNamespace(String someNamespace){
        namespace = someNamespace;
    }
    
    /**
     * The URI under which this full scheme would be identified if available on the web
     **/
    @Override
    public void setUri(String someUri){
        uri = someUri;
    }
    /**
     * The scheme to be displayed.
     **/
    @Override
    public void setTitle(TermList someNames){
        conceptRepresentation.setPrefLabel(someNames);
    }
    /**
     * The Description of the Scheme
     **/
      public void setDescription(TermList someDescriptions){
        conceptRepresentation.setScopeNote(someDescriptions);
    }

    
    /**
     * The number of concepts in this scheme.
     */
    @Override 
    @XmlTransient
    public int getSize() {
	return 0;
    }
    
    //=================================================
    //=================================================
    //================================================= SEARCHING
    //=================================================
    //=================================================
    /**
     * find all the labels that match and that are not in the name
     * of a concept of the scheme
     * @param pattern The pattern to search for
     * @param aLanguage The language
     * @param type
     * @return the list of results
     */
    @Override
    public ArrayList<SearchResult> labelMatch(String pattern,String aLanguage,LabelMatchType type) {
	return null;
    }

    /**
     * The application into which this scheme is to be displayed
     */
    @Override
    @XmlAttribute
    public String getApplication() {
        return application;
    }

    @Override
    public void setApplication(String application) {
	if (application==null) this.application=null;
        else this.application = application.trim();
    }
    
    //====================================================
    //====================================================
    //==================================================== HIERARCHY
    //====================================================
    //====================================================
    /**
     * Called after the scheme has been fully de-serialized but before 
     * the servlet has been prepared to work  with it. This allows
     * a classe to take any complementary action to keep integrity
     */
    @Override
    public void preLoadFinished(){
    }
    
    /**
     * Get a concept given its notation 
     */
    @Override
    public Concept getNotationConcept(String scheme,String notation){
        return null;
    }

    //=======================================================================
    //======================================================================= MANAGING SCHEMES
    //=======================================================================
    @Override
    public int compareTo(SchemeInterface o) {
       return getAbout().compareTo(o.getAbout());
    }
    
    /**
     * Does this scheme change all the time by calling web services and such
     */
    @XmlTransient
    public boolean isDynamic() {
	return false;
    }
    
    /**
     * The instance of the manager into which this scheme is registered.
     * @return
     */
    @Override
    @XmlTransient
    public SkosManager getManagerInstance() {
        return managerInstance;
    }

    @Override
    public void setManagerInstance(SkosManager managerInstance) {
        this.managerInstance = managerInstance;
        if (this.conceptRepresentation.getInScheme()==null) {
            conceptRepresentation.setInScheme( managerInstance.getMetaScheme()); 
        }
        this.managerInstance.putScheme(this);
    }

    //=======================================================================
    //======================================================================= ERROR AND FEEDBACK
    //=======================================================================
    
    /**
     * the error results that did not pertain to a specific field
     *
     */
    @Override
    @XmlTransient
    public LocalError getErrors(){
        return conceptRepresentation.getErrors();
    }
    @Override
    public void setErrors(LocalError anErrors){
        conceptRepresentation.setErrors(anErrors);
    }
    public String toTrace(){
       String  aName="no names";
       if (conceptRepresentation!=null) {
            TermList titles = conceptRepresentation.getPrefLabel();
            if (titles!=null) {
        	aName = titles.getLingTerm(getSupraLanguage(), "").toString();
        	if(aName!=null) aName= aName+ " x "+titles.size();
        	else  aName= "empty";
            }
	    else 
        	aName= "empty";
        }
        
        return "[" + getAbout()+"="+aName+"]";
    }

    /**
     * @return the last time this element was loaded
     */
    @Override
    @XmlTransient
    public Date getLastLoaded() {
        return lastLoaded;
    }
    
    
    private static final SimpleDateFormat formatter= new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
    /**
     * @return the String representation of the last time this element was loaded
     */
    @Override
    public String toStringLastLoaded() {
        synchronized (formatter) {
            return formatter.format(lastLoaded);
        }
    }
    
    @Override
    public void setLastLoaded(Date aLastLoaded) {
	if (aLastLoaded == null)
	    this.lastLoaded = new Date();
	else
	    this.lastLoaded = aLastLoaded;
    }


    /**
     * The languages to be displayed up front
     * @return the list, created empty if missing
     */
    @Override
    @XmlElement
    public LinkedList<String> getSupraLanguage() {
        if (supraLanguage==null) {
            supraLanguage=new LinkedList<String>();
        }
        return supraLanguage;
    }

    @Override
    public void setSupraLanguage(LinkedList<String> supraLanguages) {
        this.supraLanguage=SkosUtil.cleanList(supraLanguages);
        log.debug(this.getAbout()+", supraLanguages="+supraLanguages+", cleaned="+supraLanguage);
    }

    @Override
    @XmlTransient
    public boolean isHierarchized() { 
	return hierarchized;
    }


    @Override
    @XmlElement
    public LinkedList<String> getCreator() {
	return creators;
    }

    @Override
    public void setCreator(LinkedList<String> creators) {
	this.creators=creators;
    }
    @Override
    public void addCreator(String creator) {
	if (creator==null || creator.isEmpty()) return;
	if (creators==null) creators=new LinkedList<String> ();
	if (!creators.contains(creator)) creators.addLast(creator);
    }

    @Override
    @XmlElement
    public LinkedList<String> getContributor() {
	return contributors;
    }

    @Override
    public void setContributor(LinkedList<String> contributors) {
	this.contributors=contributors;
    }

    @Override
    public void addContributor(String contributor) {
	if (contributor==null || contributor.isEmpty()) return;
	if (contributors==null) contributors=new LinkedList<String> ();
	if (!contributors.contains(contributor)) contributors.addLast(contributor);
    }
    
    
    //===========================================================================
    //=========================================================================== Point back to owner
    //===========================================================================
    
    @Override
    public String toString(){
       return SESAME_NAMESPACE+getAbout();
    }
    

    public String stringValue() {
	return SESAME_NAMESPACE+getAbout();
    }
    
    @XmlTransient
    public String getNamespaceSesame() {
	return SESAME_NAMESPACE;
    }

    @Override
    @XmlTransient
    public String getLocalName() {
	return getAbout();
    }
    
    @Override
    public boolean equals(Object o) {
        if(o==null) return false;
        if(this==o) return true;
        if(!(o instanceof ConceptScheme)) return false;
        return this.getAbout().equals(((ConceptScheme)o).getAbout());    
    }
    
    @Override
    public int hashCode(){
        String identifier = this.getAbout();
        if(identifier==null) return 0;
        return identifier.hashCode();      
    }

    
    //===========================================================================
    //=========================================================================== <link to the Concept>
    //===========================================================================
    
    @Override
    @XmlTransient
    public Concept getConceptRepresentation() {
	return conceptRepresentation;
    }
    
    public void setConceptRepresentation(Concept conceptRepresentation) {
	this.conceptRepresentation=conceptRepresentation;
    }

    //=====================================================================================
    //=====================================================================================
    //===================================================================================== STATUS AND STATUS TRANSITION MANAGEMENT
    //=====================================================================================
    //=====================================================================================
    
    @Override
    public LinkedList<Status> getPossibleStatus(Profile profile,Status basicStatus, Status[][] aMatrix) {
	LinkedList<Status> result= new LinkedList<Status>();
	Status[] row= aMatrix[basicStatus.ordinal() +1 ];
	//normal
	if (row.length >0) {
	    Status status=row[0];
	    Power aPower= Status.powerNeeded[status.ordinal()];
	    if (profile.hasPower(aPower, getAbout()))
		{
		result.add(status);
		for (int i=1; i<row.length;i++) result.add(row[i]); 
		}
	}
	/** keep the current status **/
	result.add(basicStatus);
	/** other powers **/
	for (Status status:Status.values()){
	    if (!result.contains(status)) {
		Power aPower= Status.powerNeeded[status.ordinal()];
		if (profile.hasPower(aPower, getAbout())) result.add(status);
	    }
	}
	return result;
    }

    //======================================================================================
    //======================================================================================
    //====================================================================================== Meter Reading
    //======================================================================================
    //======================================================================================
    
    private static final Runtime runtime= Runtime.getRuntime();

    @Override
    @XmlTransient
    public long getLoadTime() {
	return loadTime;
    }

    /**
     * Set or take the time in Ms.
     * @param finished If true, set, otherwise take the time.
     */
    @Override
    public void setLoadTime(boolean finished) {
	if (finished) loadTime= System.currentTimeMillis() - loadTime;
	else loadTime=System.currentTimeMillis ();
    }

    
    //===================================================================================
    //=================================================================================== MEMORY
    //===================================================================================
    @Override
    @XmlTransient
    public long getMemorySpace() {
	return memorySpace;
    }

    /**
     * Compute the memory used (in bytes) between a start and a finish call.
     * @param finished
     */
    @Override
    public void setMemorySpace(boolean finished) {
	runtime.runFinalization ();
	runtime.gc();
	if (finished) memorySpace= runtime.totalMemory() -runtime.freeMemory() -memorySpace;
	else  memorySpace= runtime.totalMemory() -runtime.freeMemory() ;	
    }
    
    
}
