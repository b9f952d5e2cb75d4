package be.ralvatix.skos.core;

import be.ralvatix.skos.search.SearchResult;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The registry of the schemes of one configuration directory.
 * <p>
 * The directory holds a properties file &lt;about&gt;.cfg for each scheme; the constructor opens
 * every one that has a "type". A scheme asked for later is loaded on demand.
 */
public class SkosManager {
	private static Logger log = Logger.getLogger(SkosManager.class);

	private final String configDirectory;

	private final MetaScheme metaScheme = new MetaScheme();

	private final Map<String, NoScheme> schemes = new TreeMap<String, NoScheme>();

	/** The properties of each &lt;about&gt;.cfg of the directory that has a type, by about, read at start. */
	private final TreeMap<String, Properties> configurations = new TreeMap<String, Properties>();

	/**
	 * Open every scheme configured in the directory.
	 * @param configDirectory the directory of the &lt;about&gt;.cfg files
	 */
	public SkosManager(String configDirectory) {
		this.configDirectory = configDirectory.endsWith(File.separator) ? configDirectory
				: configDirectory + File.separator;
		String[] configFiles = new File(this.configDirectory).list();
		if (configFiles == null) {
			log.error(this.configDirectory + " is not a readable directory");
			return;
		}
		for (String configFile : configFiles) {
			Properties properties = configFile.endsWith(".cfg")
					? SchemeFactory.readPropertyFile(this.configDirectory + configFile) : null;
			if (properties != null && properties.getProperty("type") != null) {
				configurations.put(configFile.substring(0, configFile.length() - ".cfg".length()), properties);
			}
		}
		for (String about : configurations.keySet()) {
			openScheme(about);
		}
	}

	public String getConfigDirectory() {
		return configDirectory;
	}

	/**
	 * @return the scheme in which the concept representation of every scheme lives
	 */
	public MetaScheme getMetaScheme() {
		return metaScheme;
	}

	//================================================================ REGISTRY

	public synchronized void putScheme(NoScheme aScheme) {
		schemes.put(aScheme.getAbout(), aScheme);
	}

	/**
	 * @return the registered scheme or null
	 */
	public synchronized NoScheme getScheme(String about) {
		if (about == null) {
			return null;
		}
		return schemes.get(about);
	}

	/**
	 * @return the registered scheme, else the scheme loaded from its configuration, else a
	 *         registered NoScheme placeholder
	 */
	public synchronized NoScheme openScheme(String about) {
		NoScheme aScheme = getScheme(about);
		if (aScheme == null) {
			aScheme = SchemeFactory.openScheme(this, about);
		}
		if (aScheme == null) {
			aScheme = new NoScheme(this, about);
		}
		return aScheme;
	}

	/**
	 * Read the source of a scheme again into the same scheme object.
	 */
	public synchronized NoScheme reloadScheme(String about) {
		NoScheme aScheme = getScheme(about);
		if (aScheme instanceof ConceptScheme) {
			SchemeFactory.reloadScheme(this, (ConceptScheme) aScheme);
			return aScheme;
		}
		schemes.remove(about);
		return openScheme(about);
	}

	/**
	 * @return the scheme opened as a ConceptScheme, or null if it is none
	 */
	public ConceptScheme getConceptScheme(String about) {
		NoScheme aScheme = openScheme(about);
		return (aScheme instanceof ConceptScheme) ? (ConceptScheme) aScheme : null;
	}

	/**
	 * @return the loaded ConceptSchemes, by about
	 */
	public synchronized LinkedList<ConceptScheme> getConceptSchemes() {
		LinkedList<ConceptScheme> result = new LinkedList<ConceptScheme>();
		for (NoScheme aScheme : schemes.values()) {
			if (aScheme instanceof ConceptScheme) {
				result.add((ConceptScheme) aScheme);
			}
		}
		return result;
	}

	public ConceptScheme getProfiles() {
		return getConceptScheme("profiles");
	}

	public ConceptScheme getRoles() {
		return getConceptScheme("roles");
	}

	public ConceptScheme getStatus() {
		return getConceptScheme("status");
	}

	public ConceptScheme getPrefixes() {
		return getConceptScheme("prefixes");
	}

	public ConceptScheme getSuffixes() {
		return getConceptScheme("suffixes");
	}

	public LinkedList<String> getDefinedRolesList() {
		return getAbouts(getRoles());
	}

	public LinkedList<String> getDefinedApplicationsList() {
		return getAbouts(getConceptScheme("applications"));
	}

	private static LinkedList<String> getAbouts(ConceptScheme aScheme) {
		LinkedList<String> result = new LinkedList<String>();
		if (aScheme != null) {
			for (Concept aConcept : aScheme.getConcept()) {
				result.add(aConcept.getAbout());
			}
		}
		return result;
	}

	/**
	 * @return the about of the scheme whose namespace is that one, a scheme configured at start
	 *         being opened then, or null
	 */
	public synchronized String findSchemeByURI(String namespace) {
		for (NoScheme aScheme : schemes.values()) {
			if (namespace.equals(aScheme.getNamespace())) {
				return aScheme.getAbout();
			}
		}
		for (Map.Entry<String, Properties> configuration : configurations.entrySet()) {
			if (namespace.equals(configuration.getValue().getProperty("namespace"))) {
				return openScheme(configuration.getKey()).getAbout();
			}
		}
		return null;
	}

	//================================================================ CONCEPTS

	/**
	 * Find a concept by its handle: the about of its scheme, '_', its own about. A handle
	 * "x_" is the concept x of the scheme "prefixes", "_x" the concept x of "suffixes".
	 * @return the concept or null
	 */
	public Concept getScheme_Concept(String handle) {
		String schemeAbout = SkosUtil.aboutScheme(handle);
		if (schemeAbout == null) {
			return null;
		}
		if (handle.charAt(0) == SchemeInterface.separator) {
			handle = handle.substring(1);
		}
		return openScheme(schemeAbout).findAbout_Concept(handle);
	}

	/**
	 * @return the concept of the handle, else the concept of that about in the default scheme
	 */
	public Concept getScheme_Concept(String handle, String defaultScheme) {
		Concept aConcept = getScheme_Concept(handle);
		if (aConcept == null && defaultScheme != null) {
			aConcept = openScheme(defaultScheme).findAbout_Concept(handle);
		}
		return aConcept;
	}

	/**
	 * @param word a handle or an about
	 * @param defaultScheme the scheme of a bare about, may be null
	 * @param allSchemes the schemes a handle may point to, all when null or empty
	 * @return the concept found or null
	 */
	public Concept findConcept(String word, SchemeInterface defaultScheme, Set<SchemeInterface> allSchemes) {
		Concept aConcept = getScheme_Concept(word);
		if (aConcept != null
				&& (allSchemes == null || allSchemes.isEmpty() || allSchemes.contains(aConcept.getInScheme()))) {
			return aConcept;
		}
		if (defaultScheme == null) {
			return null;
		}
		return defaultScheme.getConcept(word);
	}

	/**
	 * @return the concepts of the results, in order, unknown ones skipped
	 */
	public ArrayList<Concept> getMatchingConcepts(ArrayList<SearchResult> results) {
		ArrayList<Concept> concepts = new ArrayList<Concept>();
		for (SearchResult aResult : results) {
			Concept aConcept = getScheme_Concept(aResult.getAbout());
			if (aConcept != null) {
				concepts.add(aConcept);
			}
		}
		return concepts;
	}

	/**
	 * Make a text readable: each handle of an existing concept is replaced by the preferred
	 * label of that concept.
	 * @param text the text
	 * @param language the language of the labels
	 * @param scheme the scheme the text belongs to
	 * @param labels true to put labels in place of the handles
	 * @return the text with labels
	 */
	public String toStringScheme_Concept(String text, String language, NoScheme scheme, boolean labels) {
		StringBuilder result = new StringBuilder();
		int end;
		for (int begin = 0; begin < text.length(); begin = end) {
			end = begin;
			while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
				end++;
			}
			if (end == begin) {
				result.append(text.charAt(end++));
				continue;
			}
			String word = text.substring(begin, end);
			Concept aConcept = labels ? getScheme_Concept(word) : null;
			String aLabel = (aConcept == null) ? null : aConcept.getPrefLabel(language);
			result.append(aLabel == null ? word : aLabel);
		}
		return result.toString();
	}
}
