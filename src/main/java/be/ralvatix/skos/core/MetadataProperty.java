package be.ralvatix.skos.core;

import java.util.LinkedList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

/**
 * Defines static constraints (e.g. values that cannot be null)
 */
@XmlAccessorType(XmlAccessType.PROPERTY) // getters are in the XML, not the
// attributes
@XmlType(propOrder = { "propertyClass", "system", "mandatory", "repeatable", // cardinality
		// length constraints
		"minOccurs", "maxOccurs", "normalized", "minLength", "maxLength",
		// allowed values
		"closed", "maxPrefix", "maxSuffix", "languageCollection", "language",
		"prefix", "suffix", "defaultScheme", "defaultPrefix", "defaultSuffix",
		"conceptScheme", "notationScheme", "broaderScheme", "external" })
public class MetadataProperty extends Concept {
	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(MetadataProperty.class);
	/**
	 * @uml.property name="propertyClass"
	 * @uml.associationEnd
	 */
	private MetadataPropertyClass propertyClass = MetadataPropertyClass.TEXT;

	/**
	 * System variable
	 * 
	 * @uml.property name="system"
	 */
	private boolean system = false;

	/**
	 * Required
	 * 
	 * @uml.property name="mandatory"
	 */
	private boolean mandatory = false;
	/**
	 * whether more than one occurrence is allowed
	 * 
	 * @uml.property name="repeatable"
	 */
	private boolean repeatable = true;

	/**
	 * Metadata value must be normalized
	 * 
	 * @uml.property name="normalized"
	 */
	private boolean normalized = false;

	/**
	 * @uml.property name="minLength"
	 */
	private int minLength = 1;
	/**
	 * @uml.property name="maxLength"
	 */
	private int maxLength = 999999;

	/**
	 * @uml.property name="prefix"
	 */
	private LinkedList<String> prefix;

	/**
	 * @uml.property name="suffix"
	 */
	private LinkedList<String> suffix;

	/** Languages **/
	private String languageCollection;
	private LinkedList<String> language;

	/**
	 * Default scheme, i.e. the one scheme that should be shown by default when
	 * edition
	 */
	private String defaultScheme;

	/** to initialise default prefix and suffix for string fields **/
	private String defaultPrefix = null;
	private String defaultSuffix = null;

	/**
	 * If closed, values must belong to a scheme
	 * 
	 * @uml.property name="closed"
	 */
	private boolean closed = false;

	/**
	 * Max number of prefixes for TEXT field, 0 if none, -1 for 1 max
	 * 
	 * @uml.property name="maxPrefix"
	 */
	private int maxPrefix = -1;

	/**
	 * Max number of sufixes for TEXT field, 0 if none, -1 for 1 max
	 * 
	 * @uml.property name="maxSuffix"
	 */
	private int maxSuffix = -1;

	/**
	 * minimum number of occurrences when mandatory
	 * 
	 * @uml.property name="minOccurs"
	 */
	private int minOccurs = 0;

	/**
	 * maximum number of occurrences; never below {@link #getMinOccurs()} when
	 * repeatable, at most 1 when not repeatable
	 * 
	 * @uml.property name="maxOccurs"
	 */
	private int maxOccurs = 999999;

	/**
	 * Either a Java code mapping a scheme or an ontology class
	 */
	private LinkedList<String> conceptScheme;
	private LinkedList<String> notationScheme;
	/**
	 * Either a Java code mapping a scheme or an ontology class
	 */
	private LinkedList<String> broaderScheme;
	/**
	 * Java codes mapping an External Source URI
	 * 
	 * @uml.property name="external"
	 */
	private LinkedList<String> external;

	public MetadataProperty() {
		super();
	}

	public MetadataProperty(ConceptScheme list) {
		super(list);
	}

	public String getDefaultScheme() {
		return defaultScheme;
	}

	/**
	 * @return the notationScheme
	 */
	public LinkedList<String> getNotationScheme() {
		if (notationScheme == null)
			notationScheme = new LinkedList<String>();

		return notationScheme;
	}

	/**
	 * Returns the value of the external property.
	 */
	public LinkedList<String> getExternal() {
		if (external == null)
			external = new LinkedList<String>();
		return external;
	}

	/**
	 * @return the propertyClass
	 */
	@XmlAttribute(required = true)
	public MetadataPropertyClass getPropertyClass() {
		return propertyClass;
	}

	@XmlAttribute
	public int getMaxLength() {
		return maxLength;
	}

	@XmlAttribute
	public int getMinLength() {
		return minLength;
	}

	public LinkedList<String> getPrefix() {
		if (prefix == null)
			prefix = new LinkedList<String>();

		return prefix;
	}

	/**
	 * @return the conceptScheme
	 */
	public LinkedList<String> getConceptScheme() {
		if (conceptScheme == null) {
			conceptScheme = new LinkedList<String>();
		}
		return conceptScheme;
	}

	/**
	 * @return the suffix
	 */
	public LinkedList<String> getSuffix() {
		if (suffix == null)
			suffix = new LinkedList<String>();

		return suffix;
	}

	/**
	 * @return the closed
	 */
	@XmlAttribute
	public boolean isClosed() {
		return closed;
	}

	/**
	 * @return the mandatory
	 */
	@XmlAttribute
	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * Returns the value of the repeatable property.
	 */
	@XmlAttribute
	public boolean isRepeatable() {
		return repeatable;
	}

	/**
	 * Sets the value of the closed property.
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * @param defaultScheme
	 *            the defaultScheme to set
	 */
	public void setDefaultScheme(String defaultScheme) {
		if (defaultScheme == null)
			this.defaultScheme = null;
		else
			this.defaultScheme = SkosUtil.normalizeAbout(defaultScheme);
	}

	/**
	 * Sets the value of the notationScheme property.
	 */
	public void setNotationScheme(LinkedList<String> notationSchemes) {
		notationScheme = SkosUtil.cleanList(notationSchemes);
	}

	/**
	 * Sets the value of the external property.
	 */
	public void setExternal(LinkedList<String> externals) {
		external = externals;
	}

	/**
	 * @param metadataPropertyClass
	 *            the propertyClass to set
	 */
	public void setPropertyClass(MetadataPropertyClass metadataPropertyClass) {
		this.propertyClass = metadataPropertyClass;
	}

	/**
	 * @param mandatory
	 *            the mandatory to set
	 */
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * @param maxLength
	 *            the maxLength to set
	 */
	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	/**
	 * @param minLength
	 *            the minLength to set
	 */
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	/**
	 * @param prefixes
	 *            the prefix to set
	 */
	public void setPrefix(LinkedList<String> prefixes) {
		prefix = SkosUtil.cleanList(prefixes);
	}

	/**
	 * Sets the value of the repeatable property.
	 */
	public void setRepeatable(boolean repeatable) {
		this.repeatable = repeatable;
	}

	public void setConceptScheme(LinkedList<String> conceptSchemes) {
		conceptScheme = SkosUtil.cleanList(conceptSchemes);
	}

	/**
	 * @param suffixes
	 *            the suffix to set
	 */
	public void setSuffix(LinkedList<String> suffixes) {
		suffix = SkosUtil.cleanList(suffixes);
	}

	/**
	 * @return the language
	 */
	public LinkedList<String> getLanguage() {
		if (language == null)
			language = new LinkedList<String>();
		return language;
	}

	/**
	 * @param language
	 *            the language to set
	 */
	public void setLanguage(LinkedList<String> language) {
		this.language = SkosUtil.cleanList(language);
	}

	/**
	 * @param languageCollection
	 *            the languageCollection to set
	 */
	public void setLanguageCollection(String languageCollection) {
		if (languageCollection == null)
			this.languageCollection = null;
		else
			this.languageCollection = SkosUtil
					.normalizeAbout(languageCollection);
	}

	/**
	 * @return the languageCollection
	 */
	public String getLanguageCollection() {
		return languageCollection;
	}

	/**
	 * list all languages from the language collection and the language list
	 * 
	 * @return null if there are none
	 */
	@XmlTransient
	public LinkedList<String> getAllowedLanguage() {
		LinkedList<String> allowedLanguage = new LinkedList<String>();
		if (languageCollection != null && languageCollection.length() > 0) {
			if (inScheme == null) {
				log.error(new StringBuilder("Languages of ").append(getAbout())
						.append(", null scheme for this property!").toString());
			} else {
				SkosManager skosManager = getManagerInstance();
				if (skosManager == null) {
					log.error(new StringBuilder(String.valueOf(this.getAbout())).append(
							" not linked to a SkosManager instance?")
							.toString());
					return null;
				}
				SchemeInterface aCollection = skosManager
						.getScheme(languageCollection);
				if (aCollection == null)
					aCollection = skosManager.openScheme(languageCollection);
				if (aCollection != null) {
					for (Concept aConcept : aCollection.getConcept()) {
						allowedLanguage.add(aConcept.getAbout());
					}
				}
			}
		}
		if (this.language != null && language.size() > 0)
			allowedLanguage.addAll(language);

		if (allowedLanguage.size() == 0)
			return null;

		return allowedLanguage;
	}

	/**
	 * @return the defaultPrefix
	 */
	public String getDefaultPrefix() {
		return defaultPrefix;
	}

	/**
	 * @param defaultPrefix
	 *            the defaultPrefix to set
	 */
	public void setDefaultPrefix(String defaultPrefix) {
		if (defaultPrefix == null)
			this.defaultPrefix = null;
		else
			this.defaultPrefix = SkosUtil.normalizeAbout(defaultPrefix);
	}

	/**
	 * @return the defaultSuffix
	 */
	public String getDefaultSuffix() {
		return defaultSuffix;
	}

	/**
	 * @param defaultSuffix
	 *            the defaultSuffix to set
	 */
	public void setDefaultSuffix(String defaultSuffix) {
		if (defaultSuffix == null)
			this.defaultSuffix = null;
		else
			this.defaultSuffix = SkosUtil.normalizeAbout(defaultSuffix);
	}

	@XmlAttribute
	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	/**
	 * Metadata value must be normalized
	 * 
	 * @return the normalized
	 */
	@XmlAttribute
	public boolean isNormalized() {
		return normalized;
	}

	/**
	 * @param normalized
	 *            the normalized to set
	 */
	public void setNormalized(boolean normalized) {
		this.normalized = normalized;
	}

	/**
	 * @return the broaderScheme
	 */
	public LinkedList<String> getBroaderScheme() {
		if (broaderScheme == null)
			broaderScheme = new LinkedList<String>();
		return broaderScheme;
	}

	/**
	 * @param broaderScheme
	 *            the broaderScheme to set
	 */
	public void setBroaderScheme(LinkedList<String> broaderScheme) {
		this.broaderScheme = SkosUtil.cleanList(broaderScheme);
	}

	/**
	 * @return 0 if no prefix allowed, otherwise number of values
	 */
	@XmlAttribute
	public int getMaxPrefix() {
		if (prefix == null)
			return 0;
		if (maxPrefix < 0)
			return 1;
		return maxPrefix;
	}

	/**
	 * @param maxPrefix
	 *            the maxPrefix to set
	 */
	public void setMaxPrefix(int maxPrefix) {
		this.maxPrefix = maxPrefix;
	}

	/**
	 * @return 0 if no suffix allowed, otherwise number of values
	 */
	@XmlAttribute
	public int getMaxSuffix() {
		if (suffix == null)
			return 0;
		if (maxSuffix < 0)
			return 1;
		return maxSuffix;
	}

	/**
	 * @param maxSuffix
	 *            the maxSuffix to set
	 */
	public void setMaxSuffix(int maxSuffix) {
		this.maxSuffix = maxSuffix;
	}

	/**
	 * Returns the value of the minOccurs property.
	 */
	@XmlAttribute
	public int getMinOccurs() {
		if (!mandatory)
			return 0;
		return minOccurs > 1 ? minOccurs : 1;
	}

	/**
	 * Sets the value of the minOccurs property.
	 */
	public void setMinOccurs(int minOccurs) {
		this.minOccurs = minOccurs;
	}

	/**
	 * Returns the value of the maxOccurs property.
	 */
	@XmlAttribute
	public int getMaxOccurs() {
		// not repeatable
		if (!repeatable)
			return maxOccurs >= 1 ? 1 : 0;
		// repeatable
		int min = getMinOccurs();
		if (maxOccurs <= min)
			return min;
		else
			return maxOccurs;
	}

	/**
	 * Sets the value of the maxOccurs property.
	 */
	public void setMaxOccurs(int maxOccurs) {
		this.maxOccurs = maxOccurs;
	}

	/**
	 * @return the concept and notation schemes that exist
	 */
	public SchemeInterface[] getSchemes() {
		LinkedList<SchemeInterface> resultList = new LinkedList<SchemeInterface>();
		// copy and exclude no scheme
		for (String schemeCode : getConceptScheme()) {
			SchemeInterface scheme = getManagerInstance().getScheme(schemeCode);
			if (scheme != null && scheme.getClass() != NoScheme.class)
				resultList.add(scheme);
		}
		for (String schemeCode : getNotationScheme()) {
			SchemeInterface scheme = getManagerInstance().getScheme(schemeCode);
			if (scheme != null && scheme.getClass() != NoScheme.class)
				resultList.add(scheme);
		}

		return resultList
				.toArray(new SchemeInterface[resultList.size()]);
	}
}
