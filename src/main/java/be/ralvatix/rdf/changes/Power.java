package be.ralvatix.rdf.changes;

/**
 * Defines what SKOS operations are allowed to a user, see @see Status
 * Users are allowed to
 *  - read all assertions even by other users
 *  - propose new relations
 *  - review proposed relations, approve and cancel.
 *  - publish reviewed statements
 *  - destroy (publish, cancel, delete)
 *
 */
public enum Power {
	Read,
	Propose,
	Review,
	Publish,
	Destroy
	;

	public static String list() {
		StringBuffer result = new StringBuffer();
		Power[] types = Power.values();
		for (int i=0;i<types.length;i++) {
			Power aType = types[i];
			result.append(aType.toString());
			if (i+1<types.length)
				result.append(", ");
		}
		return result.toString();
	}
}
