/*
 * Sets log4j to print only warnings and above, then opens every scheme configured in a directory
 * through one SkosManager and prints each scheme's size and errors. It then looks up one concept
 * by its handle and prints its labels, broader and narrower relations and English scope note.
 * Finally it prints, for every scheme, the French labels that start with the query text.
 */
import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.core.SkosManager;
import be.ralvatix.skos.core.Term;
import be.ralvatix.skos.search.LabelMatchType;
import be.ralvatix.skos.search.SearchResult;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Opens the schemes of a configuration directory, shows one concept and searches the labels.
 * Arguments: the configuration directory, a concept handle, a search text.
 */
public class Example {
	public static void main(String[] args) {
		// BasicConfigurator gives log4j a console appender, and the WARN level hides the info
		// messages that the scheme loading writes.
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel(Level.WARN);
		// Each argument is optional, and a missing one takes the default shown, so running without
		// arguments uses the example configuration.
		String directory = args.length > 0 ? args[0] : "example/config";
		String handle = args.length > 1 ? args[1] : "geo_paris";
		String query = args.length > 2 ? args[2] : "ly";

		SkosManager skosManager = new SkosManager(directory);
		for (ConceptScheme aScheme : skosManager.getConceptSchemes()) {
			System.out.println("Scheme " + aScheme.getAbout() + " (" + aScheme.getTitle("en") + "): "
					+ aScheme.getSize() + " concepts, errors " + aScheme.getErrors());
		}

		// A null result means that no scheme gives a concept for this handle, and the else branch
		// is skipped.
		Concept aConcept = skosManager.getScheme_Concept(handle);
		if (aConcept == null) {
			System.out.println(handle + ": no such concept");
		} else {
			System.out.println("Concept " + aConcept.getScheme_About());
			// getLabel joins the preferred, alternate and hidden labels into one list.
			for (Term aLabel : aConcept.getLabel()) {
				System.out.println("  label " + aLabel);
			}
			System.out.println("  broader " + aConcept.getBroader());
			System.out.println("  narrower " + aConcept.getNarrower());
			System.out.println("  scope note (en) " + aConcept.getScopeNote("en"));
		}

		System.out.println("Labels starting with \"" + query + "\":");
		for (ConceptScheme aScheme : skosManager.getConceptSchemes()) {
			// Each scheme runs its own labelMatch, so a result comes from one scheme only. The
			// language and the match type are fixed here; only the query comes from the arguments.
			for (SearchResult aResult : aScheme.labelMatch(query, "fr", LabelMatchType.STARTS_WITH)) {
				System.out.println("  " + aResult.getAbout() + ": " + aResult.toFullOption());
			}
		}
	}
}
