package be.ralvatix.rdf.changes;

/**
 * Object status properties are used on objects like terms, urls etc. to keep status with these objects
 *
 */
public interface StatusInterface {

	/**Status of this object as a string.
	 */
	public String getStatus();
	
	/**Status of this object as a string.
	 */
	public void setStatus(String status);
	
	/**Status of this object.
	 * The value type is be.ralvatix.rdf.changes.Status
	 */
	public Status getCurrentStatus();

	/**Status of this object.
	 * The value type is be.ralvatix.rdf.changes.Status
	 */
	public void setCurrentStatus(Status currentStatus);
	
	public String toRdfObjectUrl();
	
	public String toJavaScriptParameters();
}
