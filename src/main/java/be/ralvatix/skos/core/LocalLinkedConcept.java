package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;

import java.util.LinkedList;

public class LocalLinkedConcept extends LinkedConcept  {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The namespace to be associated with this resource.
	 */
	public static final String SESAME_NAMESPACE = "LocalConcept:";


	public LocalLinkedConcept() {
	}

	
	/**
	 * @param anAbout
	 * @param aStatus
	 * @param subRel
	 */
	public LocalLinkedConcept(String anAbout, Status aStatus, String subRel) {
		super(anAbout,aStatus,subRel);
	}
	
	/**
	 * Points to "LocalConcept:"
	 */
	public String getNamespace() {
		return SESAME_NAMESPACE;
	}
	
	

	
	/**
	 * @return the concept
	 */
	public Concept getConcept(ConceptScheme context) {
		if (relAbout == null || relAbout.isEmpty())
			return null;
		return context.getConcept(relAbout);
	}

	/**
	 * @return normalised object where null elements are removed 
	 * and partial elements have their empty fields set to null
	 */
	@Override
	public  LocalLinkedConcept clean() {
		if (relAbout == null)
				 return null;
		String anAbout = SkosUtil.normalizeAbout(relAbout);
		if (anAbout.isEmpty())
			return null;
		
		String aQualifier = null;
		if (relationQualifier != null && !relationQualifier.isEmpty())
			aQualifier = SkosUtil.normalizeAbout(relationQualifier);

		return new LocalLinkedConcept(anAbout, status, aQualifier);
	}

	/**
	 * @return the abouts of the relations that are not rejected
	 */
	public static LinkedList<String> getAbout(LinkedList<LocalLinkedConcept> rels) {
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
	 * Remove invalid elements from the list
	 * @param toBeCleaned
	 * @return
	 */
	public static LinkedList<LocalLinkedConcept> cleanLocalSemanticRelation(
			LinkedList<LocalLinkedConcept> toBeCleaned) {
		if (toBeCleaned == null)
			return null;
		LinkedList<LocalLinkedConcept> result = new LinkedList<LocalLinkedConcept>();
		for (LocalLinkedConcept anEntry : toBeCleaned) {
			if (anEntry == null)
				continue;
			LocalLinkedConcept cleanEntry = anEntry.clean();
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
	public static void mergeLocalSemanticRelation(
			LinkedList<LocalLinkedConcept> currRels,
			LinkedList<LocalLinkedConcept> toBeCleaned) {
		if (toBeCleaned == null)
			return;
		if (currRels == null)
			currRels = new LinkedList<LocalLinkedConcept>();
		
		for (LocalLinkedConcept anEntry : toBeCleaned) {
			if (anEntry == null)
				continue;
			LocalLinkedConcept cleanEntry = anEntry.clean();
			if (cleanEntry == null)
				continue;
			int pos = currRels.indexOf(cleanEntry);
			if (pos >= 0) {
				LocalLinkedConcept existingRel = currRels.get(pos);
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
