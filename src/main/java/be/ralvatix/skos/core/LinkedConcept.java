package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.rdf.changes.StatusInterface;

import java.util.LinkedList;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.openrdf.model.URI;

/**
 * Reference to a concept, with a status and an optional relation qualifier
 */
public class LinkedConcept  implements URI, StatusInterface {
	private static final long serialVersionUID = 1L;

	/**
	 * The namespace to be associated with this resource.
	 */
	public static final String SESAME_NAMESPACE = "Concept:";

	/**
	 * @uml.property  name="relAbout"
	 */
	String relAbout;
	/**
	 * @uml.property  name="status"
	 * @uml.associationEnd  
	 */
	Status status;
	
	/**
	 * @uml.property  name="relationQualifier"
	 */
	String relationQualifier;
	

	public LinkedConcept() {
	}
	
	public LinkedConcept(Concept context, LocalLinkedConcept source) {
		this.relAbout = context.getInScheme().getAbout_About(source.relAbout);
		this.status = source.status;
		this.relationQualifier = source.relationQualifier;
	}

	/**
	 * @param anAbout
	 * @param aStatus
	 * @param subRel
	 */
	public LinkedConcept(String anAbout, Status aStatus, String subRel) {
		relAbout = anAbout;
		status = aStatus;
		relationQualifier = subRel;
	}
	
	public String toString() {
		return new StringBuilder().append(getNamespace()).append(relAbout).toString();
	}
	
	/**
	 * Sesame URI
	 */
	public String stringValue() {
		return new StringBuilder().append(getNamespace()).append(relAbout).toString();
	}

	/**
	 * Points to "Concept:"
	 */
	public String getNamespace() {
		return SESAME_NAMESPACE;
	}

	public String getLocalName() {
		return relAbout;
	}
	
	@Override
	public boolean equals(Object  o) {
		if (o == null)
			return false;
		if (this == o)
			return true;
		if (o instanceof String)
			// in case you ignore the namespace
			return relAbout.equals(o);
		if (!(o instanceof LinkedConcept))
			return false;
		return relAbout.equals(((LinkedConcept) o).getAbout());
	}
	
	@Override
	public int hashCode() {
		if (relAbout==null)
			return 0;
		return relAbout.hashCode();
	}
	
	/**
	 * @return normalised object where null elements are removed 
	 * and partial elements have their empty fields set to null
	 */
	public LinkedConcept clean() {
		if (relAbout == null)
				 return null;
		String anAbout = SkosUtil.normalizeAbout(relAbout);
		if (anAbout.isEmpty())
			return null;
		
		String aQualifier = null;
		if (relationQualifier != null && !relationQualifier.isEmpty())
			aQualifier = SkosUtil.normalizeAbout(relationQualifier);

		return new LinkedConcept(anAbout, status, aQualifier);
	}

	/**
	 * @return the about
	 */
	@XmlValue
	public String getAbout() {
		return relAbout;
	}

	/**
	 * @param rel
	 *            the rel to set
	 */
	public void setAbout(String rel) {
		relAbout = rel;
	}

	public Concept getConcept(SkosManager skosManager) {
		if (relAbout == null || relAbout.isEmpty())
			return null;
		return skosManager.getScheme_Concept(relAbout);
	}

	/**
	 * @return the status
	 */
	@XmlAttribute(name="status")
	public String getStatus() {
		if (status == null)
			return null;

		return status.toString();
	}

	/**
	 * @param aStatus
	 *            the status to set
	 */
	public void setStatus(String aStatus) {
		if (aStatus == null || aStatus.isEmpty()) {
			status = null;
			return;
		}
		if (aStatus.startsWith("status_"))
			aStatus = aStatus.substring("status_".length());
		status = Status.valueOf(aStatus);
	}

	@XmlTransient
	public Status getCurrentStatus() {
		return status;
	}

	public void setCurrentStatus(Status status) {
		if (status == null)
			return;
		this.status = status;
	}

	
	
	
	/**
	 * @return the relationQualifier
	 */
	@XmlAttribute(name="qual")
	public String getRelationQualifier() {
		return relationQualifier;
	}

	/**
	 * @param subRelation the relationQualifier to set
	 */
	public void setRelationQualifier(String subRelation) {
		this.relationQualifier = subRelation;
	}

	/**
	 * @return the abouts of the relations that are not rejected
	 */
	public static LinkedList<String> getScheme_About(LinkedList<LinkedConcept> rels) {
		LinkedList<String> result = new LinkedList<String>();
		if (rels == null)
			return result;
		for (LinkedConcept aRel : rels) {
			if (aRel.getCurrentStatus() == Status.Not_Approved) // make sure not to add 
				continue;
			result.add(aRel.getAbout());
		}
		return result;
	}
	/**
	 * Used to post parameters for the RdfInstance object
	 * @see #toJavaScriptParameters()
	 */
	@Override
	public String toRdfObjectUrl() {
		return new StringBuilder("&rel=").append(getAbout()).append("&relqualifier=").append(getRelationQualifier()).toString();
	
	}
	/**
	 * Used to get all parameters to create the right rdfObjects
	 * @see #toRdfObjectUrl()
	 */
	@Override
	public  String toJavaScriptParameters() {
		return new StringBuilder(",rel:'").append(getAbout()).append("',relqualifier:'").append(getRelationQualifier()).append("'").toString();

	} 
	
	/**
	 * Remove invalid elements from the list
	 * @param toBeCleaned
	 * @return
	 */
	public static LinkedList<LinkedConcept> cleanSemanticRelation(
			LinkedList<LinkedConcept> toBeCleaned) {
		if (toBeCleaned == null)
			return null;
		LinkedList<LinkedConcept> result = new LinkedList<LinkedConcept>();
		for (LinkedConcept anEntry : toBeCleaned) {
			if (anEntry == null)
				continue;
			LinkedConcept cleanEntry = anEntry.clean();
			if (cleanEntry != null)
				result.add(cleanEntry);
		}
		return result;
	}

	/**
	 * Add the new object, or just change its status! 
	 * @param currRels
	 * @param toBeCleaned
	 */
	public static void mergeSemanticRelation(
			LinkedList<LinkedConcept> currRels,
			LinkedList<LinkedConcept> toBeCleaned) {
		if (toBeCleaned == null)
			return;
		if (currRels == null)
			currRels = new LinkedList<LinkedConcept>();
		
		for (LinkedConcept anEntry : toBeCleaned) {
			if (anEntry == null)
				continue;
			LinkedConcept cleanEntry = anEntry.clean();
			if (cleanEntry == null)
				continue;
			int pos = currRels.indexOf(cleanEntry);
			if (pos >= 0) {
				LinkedConcept existingRel = currRels.get(pos);
				existingRel.setCurrentStatus(cleanEntry.getCurrentStatus());
				String qual = cleanEntry.getRelationQualifier();
				if (qual != null && !qual.isEmpty()) {
					existingRel.setRelationQualifier(qual);
				}
				continue;
			}
			      
			currRels.add(cleanEntry);
		}
	}
	
}
