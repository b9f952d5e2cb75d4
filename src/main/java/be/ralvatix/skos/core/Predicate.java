package be.ralvatix.skos.core;

import be.ralvatix.skos.html.SkosHtmlManager;
import be.ralvatix.util.Util;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;

/**
 * The SKOS predicates handled, each named as SubjectClass_predicate.
 * <p>
 * Each enum value is a URI in the SKOS core namespace.
 */
public enum Predicate implements URI
{
	/**
	 * Each name is SubjectClass_predicate. The part before the first underscore selects the
	 * subject class, and the part after it names the getter. Renaming a value changes both the
	 * reflection lookup and find().
	 */
	Concept_url,
	Concept_icon,
	Concept_prefLabel,
	Concept_altLabel,
	Concept_hiddenLabel,
	Concept_changeNote,
	Concept_definition,
	Concept_editorialNote,
	Concept_example,
	Concept_historyNote,
	Concept_scopeNote,
	Concept_internalNote,
	Concept_exactMatch,
	Concept_closeMatch,
	Concept_broader,
	Concept_narrower,
	Concept_related,
	Concept_broadMatch,
	Concept_narrowMatch,
	Concept_relatedMatch,
	Concept_alias, // not a SKOS predicate
	Concept_notation,
	ConceptScheme_title,
	ConceptScheme_description,
	ConceptScheme_creator,
	ConceptScheme_contributor,
	ConceptScheme_create,
	ConceptScheme_help,
	ConceptScheme_icon,
	ConceptScheme_display;

	private static Logger log = Logger.getLogger(Predicate.class);

	/**
	 * Number of enum values
	 */
	private static int nbPredicates = Predicate.values().length;

	/**
	 * Array of methods - getters
	 */
	public static Method[] getAll = new Method[nbPredicates];

	/**
	 * Array of methods - setters
	 */
	public static Method[] putAll = new Method[nbPredicates];

	/**
	 * Class of one object of each predicate, in the order of the enum values
	 */
	private static final Class[] oneObjectClass =
	{
			Url.class, // Concept_url
			Url.class, // Concept_icon

			Term.class, // Concept_prefLabel
			Term.class, // Concept_altLabel
			Term.class, // Concept_hiddenLabel
			Term.class, // Concept_changeNote
			Term.class, // Concept_definition
			Term.class, // Concept_editorialNote
			Term.class, // Concept_example
			Term.class, // Concept_historyNote
			Term.class, // Concept_scopeNote
			Term.class, // Concept_internalNote

			LinkedConcept.class, // Concept_exactMatch
			LinkedConcept.class, // Concept_closeMatch

			LocalLinkedConcept.class, // Concept_broader
			LocalLinkedConcept.class, // Concept_narrower
			LocalLinkedConcept.class, // Concept_related
			LinkedConcept.class, // Concept_broadMatch
			LinkedConcept.class, // Concept_narrowMatch
			LinkedConcept.class, // Concept_relatedMatch
			LocalLinkedConcept.class, // Concept_alias

			Notation.class, // Concept_notation

			Term.class, // ConceptScheme_title
			Term.class, // ConceptScheme_description
			Term.class, // ConceptScheme_creator
			Term.class, // ConceptScheme_contributor
			UrlList.class, // ConceptScheme_create
			Url.class, // ConceptScheme_help
			Url.class, // ConceptScheme_icon
			Url.class // ConceptScheme_display
	};

	/**
	 * The subject class of each predicate: Concept or NoScheme.
	 * <p>
	 * This array is filled during the static construction of the enum.
	 */
	public static Class[] subjectsClass = new Class[nbPredicates];
	static
	{
		// A length mismatch is only logged. getObjectClass indexes oneObjectClass by ordinal, so
		// the entries must follow the enum order exactly.
		if (nbPredicates != oneObjectClass.length)
			log.error(nbPredicates
					+ " possible SKOS methods, "
					+ oneObjectClass.length
					+ " corresponding one object classes?");
		for (Predicate onePredicate : Predicate.values())
		{
			int predicateIndex = onePredicate.ordinal();
			String upName = Util.firstUp(onePredicate.getPredicateName());
			String subjectClassName = onePredicate.getSubjectClassName();
			// Any prefix other than Concept maps to NoScheme, so ConceptScheme_title is looked up
			// as NoScheme.getTitle().
			if ("Concept".equals(subjectClassName))
				subjectsClass[predicateIndex] = Concept.class;
			else
				subjectsClass[predicateIndex] = NoScheme.class;

			try
			{
				// For example, Concept_prefLabel resolves to Concept.getPrefLabel(). A missing
				// getter leaves a null slot in getAll, which is only logged.
				getAll[predicateIndex] = subjectsClass[predicateIndex].getMethod("get" + upName);
			}
			catch (NoSuchMethodException NSM)
			{
				log.error(subjectClassName + ".get" + upName + "(): unknown method");
			}
		}
	}

	/**
	 * @return the name of the subject class, e.g. Concept for Concept_url
	 */
	public String getSubjectClassName()
	{
		String current = toString();
		int i = current.indexOf('_');
		// Every value contains an underscore, so i is never negative here.
		return current.substring(0, i);
	}

	/**
	 * @return the name of the predicate, e.g. url for Concept_url
	 */
	public String getPredicateName()
	{
		String current = toString();
		int i = current.indexOf('_');
		return current.substring(i + 1);
	}

	/**
	 * @return the class of the object (expected or produced by the predicate)
	 */
	public Class getObjectClass()
	{
		return oneObjectClass[this.ordinal()];
	}

	public String stringValue()
	{
		// The namespace followed by the full enum name, such as "Concept_url", not only the part
		// after the underscore.
		return getNamespace() + getLocalName();
	}

	@Override
	public String getNamespace()
	{
		return "http://www.w3.org/2004/02/skos/core#";
	}

	@Override
	public String getLocalName()
	{
		return toString();
	}

	/**
	 * Find the Predicate out of the subject class and the part after "_"
	 * 
	 * @param subject
	 *        a scheme or a concept
	 * @param property
	 *        the predicate name, after "_"
	 * @return the proper enum or null
	 */
	public static Predicate find(Resource subject, String property)
	{
		String prefix = null;
		// Tested before Concept so that scheme subclasses get the ConceptScheme prefix.
		if (subject instanceof NoScheme) // also ConceptScheme and its subclasses
			prefix = "ConceptScheme";
		else
			if (subject instanceof Concept) // also Profile
				prefix = "Concept";
		if (prefix == null)
			return null;
		// valueOf throws IllegalArgumentException for an unknown property rather than returning
		// null.
		return Predicate.valueOf(prefix + '_' + property);
	}

	/**
	 * List the names of all SchemeFactoryType values
	 * 
	 * @return a String to print
	 */
	public static String list()
	{
		StringBuffer result = new StringBuffer();
		for (SchemeFactoryType aType : SchemeFactoryType.values())
		{
			result.append(aType.toString());
			// Separators go only between names, giving "A, B" with no trailing comma.
			if (aType.ordinal() + 1 < SchemeFactoryType.values().length)
				result.append(", ");
		}
		return result.toString();
	}
	
	/**
	 * From a skosManager, return the role concept that describes the current predicate.
	 * 
	 * @param skosManager
	 *        the skos manager of the web site.
	 * @return the concept or null if the roles scheme or the role does not exist in the given skosManager
	 */
	public Concept getConcept(SkosManager skosManager)
	{
		// Get the roles list
		ConceptScheme schemeRoles = skosManager.getRoles();
		if (schemeRoles == null)
			return null;

		// The about of the role is the part of the name after the first "_"
		String predicateName = name();
		int p = predicateName.indexOf('_');
		if (p < 0)
			return null;
		
		// The role about is the predicate part only: Concept_prefLabel looks up role "prefLabel".
		return schemeRoles.getConcept(predicateName.substring(p + 1));
	}
	

	/**
	 * Get the adapted icon of the role associated to this predicate.
	 * 
	 * @param skosHtmlManager
	 *        the ui language managing the right icon
	 * @return the icon or null if the role is not found
	 */
	public String toHtmlImage(SkosHtmlManager skosHtmlManager)
	{
		Concept currRole = getConcept(skosHtmlManager.getSkosManager());
		if (currRole == null)
			return null;
		return currRole.getIconAdapted(skosHtmlManager);
	}

	/**
	 * Get the role of this predicate as an &lt;img&gt; tag (icon).
	 * 
	 * @param skosHtmlManager
	 *        the skosHtmlManager associated to the current calling page
	 * @return the html code, or the name of the predicate if the role is not found
	 */
	public String toHtmlIcon(SkosHtmlManager skosHtmlManager)
	{
		Concept currRole = getConcept(skosHtmlManager.getSkosManager());
		if (currRole == null)
			return name();
		String userLanguage = skosHtmlManager.getLanguage();
		String aName = currRole.getPrefLabel(userLanguage);
		if (aName != null && aName.length() > 0)
			aName = Util.escapeHTMLEntities(aName);
		else
			aName = name();
		return skosHtmlManager.toHtmlImage(currRole.getIconAdapted(skosHtmlManager), aName, false);
	}

}
