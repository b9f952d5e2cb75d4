package be.ralvatix.rdf.changes;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.html.SkosHtmlManager;
import be.ralvatix.util.Util;

/**
 * Workflow status of a SkosStatement.
 *
 */
public enum Status {

	/** State of a SkosStatement that must be created or is created */
	New_Proposed,
	/** State of a SkosStatement that must be approved in order to Publish it*/
	New_Under_Review,
	/** State of a SkosStatement approved  */
	Published,
	
	/** state of an approved SkosStatement that must be changed (aka corrected) */
	Change_Proposed,
	/** state of a SkosStatement that is under temporary review and must be set to Published or Not_Approved*/
	Change_Under_Review,

	/** state of an approved SkosStatement proposed for deprecation */
	Deprecate_Proposed,
	/** state of a SkosStatement that must be deprecated */
	Deprecate_Under_Review,
	/** the SkosStatement is deprecated */
	Deprecated,

	/** state of a SkosStatement that was not approved */
	Not_Approved,
	;
	public String getScheme_About() {
		return new StringBuilder("status_").append(this.toString()).toString();
	}

	/**
	 * Power needed to change a statement from one status to the next in the sequence
	 */
	public static final Power[] powerNeeded = {
		Power.Propose,
		Power.Review,
		Power.Publish,
		Power.Propose,
		Power.Review,
		Power.Propose,
		Power.Review,
		Power.Publish,
		Power.Destroy
	};
	
	private static final String graphVizColor[] = {
		"blue",
		"blue",
		"forestgreen",
		"gold",
		"gold",
		"red",
		"red",
		"red",
		"red"
	};
	
	private static final String arrowLabels[] = {
		"?",
		"!",
		" ",
		
		"?",
		"!",
		
		"?",
		"!",
		"x",
		" "
	};

	/**
	 * @param aStatus by nature an arrow indicating an event or statement that must give rise to an arrow
	 * @return the color to indicate the Status when moving to this status
	 */
	public static String graphVizColor(Status aStatus) {
		if (aStatus == null) return ""; //no default color that changes the existing color defined in auxiliary info
		else return new StringBuilder(",color=").append(graphVizColor[aStatus.ordinal()]).toString();
		
	}
	
	/**
	 * @param prefix is an optional prefix of the label, prepended before the status symbol by a space
	 * @param aStatus is the status reached by the arrow, Published if null and a prefix is given
	 * @return the label attribute of the arrow, or an empty string
	 */
	public static String graphVizLabel(String prefix, Status aStatus) {
		if (aStatus == null) {
			if (prefix == null || prefix.isEmpty()) return ""; //no default label
			else aStatus = Status.Published;
		}
		if (prefix == null) prefix = "";
		prefix = new StringBuilder(prefix).append(' ').append(arrowLabels[aStatus.ordinal()]).toString().trim();
		if (prefix.isEmpty()) return "";
		return new StringBuilder(",label=\"").append(prefix).append('\"').toString();
	}
	
	/**
	 * Get the scheme and concept that describes the status
	 * @param skosHtmlManager
	 * @return an image if iconable, otherwise the status label or id as string
	 */
	public String toHtml(SkosHtmlManager skosHtmlManager) {
    	ConceptScheme theStatuses = skosHtmlManager.getSkosManager().getStatus();
    	if (theStatuses == null) return this.toString();
    	
    	Concept statusConcept = theStatuses.getConcept(this.name());
    	if (statusConcept == null) return this.toString();
        String label = statusConcept.getPrefLabel(skosHtmlManager.getLanguage());
        if (label != null && !label.isEmpty()) {
        	label = new StringBuilder(label).append(":").toString();
        }

		//a status can be iconable, the label is then used as image title
		String icon = statusConcept.getIconAdapted(skosHtmlManager);
		if (icon != null && !icon.isEmpty()) {
			return skosHtmlManager.toHtmlImage(icon, label, false);
		}
		if (label != null)
			return Util.escapeHTMLEntities(label);
		else
			return this.toString();
	}

	public static String list() {
		StringBuffer result = new StringBuffer();
		Status[] types = Status.values();
		for (int i=0;i<types.length;i++) {
			Status aType = types[i];
			result.append(aType.toString());
			if (i+1<types.length)
				result.append(", ");
		}
		return result.toString();
	}

}
