package be.ralvatix.skos.core;

import java.util.LinkedList;

/**
 * The applications referring to a concept, each with its counts.
 */
public class ReferringApplicationList extends LinkedList<ReferringApplication> {
	private static final long serialVersionUID = 1L;

	/**
	 * @param application the code of an application
	 * @return the counts of that application, or null if it has none
	 */
	public ReferringApplication getReferringApplication(String application) {
		for (ReferringApplication aReferringApplication : this) {
			if (aReferringApplication.getApplication().equals(application)) {
				return aReferringApplication;
			}
		}
		return null;
	}
}
