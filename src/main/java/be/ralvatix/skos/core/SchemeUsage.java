package be.ralvatix.skos.core;

import be.ralvatix.skos.html.SkosHtmlManager;

import java.util.NavigableSet;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

/**
 * Identify a specific use of a ConceptScheme or NotationScheme.
 * Each ConceptScheme or NotationScheme can be used in several applications with different roles.
 */@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType (propOrder={"searchURL","previewURL","completeURL",
 "harvestURL","harvestFailure","harvestCount"})
public class SchemeUsage extends Count {
	private static Logger log = Logger.getLogger(SchemeUsage.class);
	/** the scheme used*/
	private NoScheme inScheme = null;
	/** a URI, unique id of the application using the scheme having the role*/
	private String application = null;
	/** URL to query for terms*/
	private String searchURL;
	private String previewURL;
	private String completeURL;
	private String harvestURL;
	private String harvestFailure;
	/** To hold the harvest information from the calling application */
	private String harvestCount;
	/** True indicates that all the narrower recursively are included*/
	private boolean narrowerIncluded = false;
	/** The frequency map */
	private TreeMap<Integer, String[]> freqMap = null;

	/** default main constructor*/
	public SchemeUsage() {
	}
	public SchemeUsage(NoScheme aScheme, String anApplication, String aRole) {
		setInScheme(aScheme);
		application = anApplication;
		role = aRole;
	}
	public SchemeUsage(NoScheme aScheme, String anApplication, String aRole, boolean narrowerIncluded) {
		setInScheme(aScheme);
		application = anApplication;
		role = aRole;
		this.narrowerIncluded=narrowerIncluded;
	}
	public SchemeUsage(NoScheme aScheme, SchemeUsage model) {
		super(model);
		setInScheme(aScheme);
		application= model.getApplication();
		narrowerIncluded = model.narrowerIncluded;
		setSearchURL(model.getSearchURL());
		setPreviewURL(model.getPreviewURL());
		setCompleteURL(model.getCompleteURL());
		setHarvestURL(model.getHarvestURL());
		setHarvestFailure(model.getHarvestFailure());
		setHarvestCount(model.getHarvestCount());
	}
	public String getCompleteURL() {
		return completeURL;
	}
	public String getPreviewURL() {
		return previewURL;
	}

	@XmlAttribute(required = true)
	public String getApplication() {
		return application;
	}
	public void setApplication(String key) {
		if (key == null) {
			application = null;
		} else {
			application = key.trim();
		}
	}
	public String getSearchURL() {
		return searchURL;
	}
	public void setCompleteURL(String completeURL) {
		this.completeURL = completeURL;
	}
	public void setPreviewURL(String previewURL) {
		this.previewURL = previewURL;
	}
	public void setSearchURL(String searchURL) {
		this.searchURL = searchURL;
	}
	@XmlAttribute
	public boolean isPropagated() {
		return narrowerIncluded;
	}
	public void setPropagated(boolean narrowerIncluded) {
		this.narrowerIncluded = narrowerIncluded;
	}
	@XmlTransient
	public TreeMap<Integer, String[]> getFreqMap() {
		if (freqMap == null) { freqMap = new TreeMap<Integer, String[]>();}
		return freqMap;
	}
	public void putFreqMap(int frequency, Concept aConcept) {
		if (aConcept == null) {return;}
		if (frequency == 0) {return;}
		String[] newConcepts;
		String anAbout = aConcept.getAbout();
		String[] currConcepts = getFreqMap().get(frequency);
		if (currConcepts != null) {
			newConcepts = currConcepts;// kept as is when the concept is already in the list
			boolean alreadyThere = false;
			for (int i = 0; i < currConcepts.length; i++) {
				if (currConcepts[i].equals(anAbout)) {
					alreadyThere = true;break;
				}
			}
			if (! alreadyThere) {
				newConcepts = new String[currConcepts.length + 1];
				for (int i = 0; i < currConcepts.length; i++) {
					newConcepts[i] = currConcepts[i];
				}
				newConcepts[currConcepts.length] = anAbout;
			}
		} else {
			newConcepts = new String[1];
			newConcepts[0] = anAbout;
		}
		freqMap.put(frequency, newConcepts);
	}
	/** Generate HTML li elements listing the concepts per frequency, highest frequency first.
	 * Concepts with the same frequency are separated with a br.
	 * Once limit concepts have been listed, the next frequency is closed with " ..."
	 * @param requestManager SkosHtmlManager
	 * @param limit int
	 * @return String
	 */
	public String freqMapToHtml(SkosHtmlManager requestManager, int limit) {
		NavigableSet<Integer> freqs = getFreqMap().descendingKeySet();
		StringBuffer result = new StringBuffer();
		for (Integer aFreq : freqs) {
			result.append("<li>");result.append(aFreq.toString());result.append(':');
			if (limit <= 0) {
				result.append(" ...</li>");
				break;
			}
			boolean first = true;
			for (String anAbout : getFreqMap().get(aFreq)) {
				limit--;
				if (! first) {result.append("<br/>");} else {first = false;}
				result.append(' ');
				Concept aConcept = inScheme.getConcept(anAbout);
				if (aConcept != null) {
					result.append(aConcept.toHtmlLabelUsage(requestManager));
				} else {
					// mark, not an error at times !
					result.append(inScheme.getAbout());
					result.append('_');
					result.append(anAbout);
				}
			}
			result.append("</li>");
		}
		return result.toString();
	}
	/**
	 * @return NoScheme
	 */
	@XmlTransient
	public NoScheme getInScheme() {
		return inScheme;
	}
	public void setInScheme(NoScheme inScheme) {
		if (inScheme == null) {
			log.error("null Scheme for a SchemeUsage?");
		} else if (inScheme instanceof ConceptScheme || inScheme instanceof NotationScheme) {
			this.inScheme = inScheme;
		} else {
			log.error(inScheme.getAbout() + " is not a ConceptScheme or a NotationScheme.");
		}
	}
	@Override
	public String toString() {
		return "Usage of Scheme:" + inScheme.getAbout() + ", application:" +
				application + ", role:" +role + "=" + count + (narrowerIncluded?"<":"");
	}
	public String getHarvestURL() {
		return harvestURL;
	}
	public void setHarvestURL(String harvestURL) {
		this.harvestURL = harvestURL;
	}
	public String getHarvestFailure() {
		return harvestFailure;
	}
	public void setHarvestFailure(String harvestFailure) {
		this.harvestFailure = harvestFailure;
	}
	public String getHarvestCount() {
		return harvestCount;
	}
	public void setHarvestCount(String harvestCount) {
		this.harvestCount = harvestCount;
	}
}
