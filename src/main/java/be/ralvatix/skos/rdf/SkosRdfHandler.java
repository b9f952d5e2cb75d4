/*
 * Feeds parsed RDF statements into a SkosManager, creating or fetching the concepts and concept
 * schemes named by each subject's local name. startRDF opens a map from subject URI to the object
 * of its rdf:type statement. handleStatement fills that map from type statements. For any other
 * statement of a subject typed in the SKOS namespace as Concept or ConceptScheme, it asks the
 * manager for the matching object. endRDF discards the map. The manager must be set with
 * setSkosManager before parsing starts, and the lookup is made once per statement, not once per
 * subject.
 */
package be.ralvatix.skos.rdf;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.core.SchemeInterface;
import be.ralvatix.skos.core.SkosManager;

import java.util.HashMap;

import org.openrdf.model.Resource;
import org.openrdf.model.Statement;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.URIImpl;
import org.openrdf.rio.RDFHandler;
import org.openrdf.rio.RDFHandlerException;

public class SkosRdfHandler implements RDFHandler {
	
	public static final String rdfNamespace ="http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	public static final String rdfsNamespace ="http://www.w3.org/2000/01/rdf-schema#";
	public static final String dcNamespace ="http://purl.org/dc/elements/1.1/";
	public static final String dctermsNamespace ="http://purl.org/dc/terms/";
	public static final String skosNamespace ="http://www.w3.org/2004/02/skos/core#";
	
	static final URI rdf_Type =new URIImpl(rdfNamespace+"type"); 
	static final URI skos_ConceptScheme =new URIImpl(skosNamespace+"ConceptScheme"); 
	static final URI skos_Concept =new URIImpl(skosNamespace+"Concept"); 
	
	/**
	 * Filled only by addScheme and keyed by subject URI; a second call for the same subject
	 * replaces the earlier entry.
	 */
	HashMap<URI, SchemeInterface> uriScheme = new HashMap<URI, SchemeInterface>();
	HashMap<URI, URI> subjectType;
	SkosManager skosManager= null;
	
	
	/**
	 * Takes the scheme the manager holds under the subject's local name, or a new empty
	 * ConceptScheme when it holds none, and records it for the subject; the new scheme is not
	 * handed to the manager here.
	 */
	public void addScheme(URI subject,String aboutScheme) {
		SchemeInterface aScheme = skosManager.getScheme(subject.getLocalName());
		if (aScheme == null) aScheme= new ConceptScheme();
		uriScheme.put(subject, aScheme);
		
	}

	@Override
	public void startRDF() throws RDFHandlerException {
		// A fresh map for each document, so types seen in one parse do not carry into the next;
		// handleStatement needs this to have run, since the map is null before it and after
		// endRDF.
		subjectType= new HashMap<URI, URI>();
		
	}

	@Override
	public void endRDF() throws RDFHandlerException {
		subjectType = null;
		
	}

	@Override
	public void handleNamespace(String prefix, String namespace)
			throws RDFHandlerException {
		
		
	}

	@Override
	public void handleStatement(Statement rdfStatement)
			throws RDFHandlerException {
		Resource subject=rdfStatement.getSubject();
		URI predicate=rdfStatement.getPredicate();
		Value object= rdfStatement.getObject();
		// A subject's type statement must come before its other statements, since the lookup below
		// relies on it: statements of a subject with no type yet are skipped. Subject and object
		// must be URIs for the casts to succeed.
		if (predicate.getNamespace().equals(rdfNamespace) && predicate.getLocalName().equals("type")) {
			// A later type statement for the same subject replaces the earlier one, so only the
			// last type seen decides.
			subjectType.put((URI)subject, (URI)object);
		} else {
			URI type= subjectType.get((URI)subject);
			if (type != null && type.getNamespace().equals(skosNamespace)) {
				// Concept.class.getSimpleName() is "Concept", so this matches skos:Concept; the
				// next test likewise matches skos:ConceptScheme.
				if (type.getLocalName().equals(Concept.class.getSimpleName())) {
					skosManager.getScheme_Concept("????_"+((URI)subject).getLocalName());
				} else if (type.getLocalName().equals(ConceptScheme.class.getSimpleName())) {
					skosManager.getConceptScheme(((URI)subject).getLocalName());
				}
			}
		}
	}

	@Override
	public void handleComment(String comment) throws RDFHandlerException {
		
		
	}

	public SkosManager getSkosManager() {
		return skosManager;
	}

	public void setSkosManager(SkosManager skosManager) {
		this.skosManager = skosManager;
	}

}
