package be.ralvatix.rdf.changes;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.LinkedConcept;
import be.ralvatix.skos.core.LocalLinkedConcept;
import be.ralvatix.skos.core.NoScheme;
import be.ralvatix.skos.core.Notation;
import be.ralvatix.skos.core.Predicate;
import be.ralvatix.skos.core.SchemeInterface;
import be.ralvatix.skos.core.SkosManager;
import be.ralvatix.skos.core.SkosUtil;
import be.ralvatix.skos.core.Term;
import be.ralvatix.skos.core.TermFormat;
import be.ralvatix.skos.core.Url;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;

import org.apache.log4j.Logger;
import org.openrdf.model.Literal;
import org.openrdf.model.Resource;
import org.openrdf.model.URI;
import org.openrdf.model.Value;
import org.openrdf.model.impl.LiteralImpl;
import org.openrdf.model.impl.StatementImpl;
import org.openrdf.model.impl.URIImpl;

/**
 * SkosStatement with a relationQualifier.
 * The qualifier is especially useful to attach a status to the skos:semanticRelation
 *
 */
public class SkosStatement  extends StatementImpl {
	private static final long serialVersionUID = 1L;
	private static Logger  log=Logger.getLogger(SkosStatement.class);
	
	/** id of this statement */
	long id; 

	String relationQualifier;

	/** Optional: the source of terms and urls */
	String termSource;

	/** Allowed next statuses, by status */
	public static final Status[][] transitions = {
		{Status.New_Proposed},
		{Status.New_Under_Review, Status.Not_Approved},
		{Status.Published, Status.Not_Approved},
		{Status.Deprecate_Proposed, Status.Change_Proposed},
		{Status.Change_Under_Review},
		{Status.Published},
		{Status.Deprecate_Under_Review},
		{Status.Published, Status.Not_Approved},
		new Status[0],
		{Status.New_Proposed}
	};

	public SkosStatement(Resource subject, URI predicate, Value object) {
		super(subject, cleanSkosPredicate(subject, predicate), object);
	}
	public SkosStatement(Resource subject, URI predicate, Value object, long id) {
		super(subject, cleanSkosPredicate(subject, predicate), object);
		setId(id);
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * @return the relationQualifier
	 */
	public String getRelationQualifier() {
		return relationQualifier;
	}
	/**
	 * @param relationQualifier the relationQualifier to set
	 * Like status defined in subclass Status
	 */
	public void setRelationQualifier(String relationQualifier) {
		this.relationQualifier = relationQualifier;
	}
	
	public String getTermSource() {
		return termSource;
	}
	
	public void setTermSource(String termSource) {
		this.termSource = termSource;
	}
	
	/**
	 * Clean value of a skos predicate property 
	 * @return
	 */
	private static Predicate cleanSkosPredicate(Resource subject, URI predicate) {
		if (predicate != null) {
			if (predicate instanceof Predicate) {
				return (Predicate)predicate;
			} else {
				String property = predicate.getLocalName();
				return Predicate.find(subject, property);
			}
		} else return null;
	}

	/**
	 * 
	 * @param context is usually the subject of a statement
	 * @param about is the value of an rdf:about of an object that may be lacking namespace as sesame ready for merge 
	 * @return
	 */
	public static Resource findSkosResource(SkosManager skosManager, Resource context, String about) {
		Resource resource;
		if (about.startsWith(SchemeInterface.SESAME_NAMESPACE)) {
			resource = skosManager.getScheme(about.substring(SchemeInterface.SESAME_NAMESPACE.length()));
		} else if (about.startsWith(LinkedConcept.SESAME_NAMESPACE)) {
			resource = skosManager.getScheme_Concept(about.substring(LinkedConcept.SESAME_NAMESPACE.length()));
		} else if (about.startsWith(Notation.SESAME_NAMESPACE)) {
			resource = skosManager.getScheme_Concept(about.substring(Notation.SESAME_NAMESPACE.length()));
		} else if (about.startsWith(LocalLinkedConcept.SESAME_NAMESPACE)) {
			if (context instanceof Concept)
				resource = ((Concept)context).getInScheme().getConcept(about.substring(LocalLinkedConcept.SESAME_NAMESPACE.length()));
			else
				return null;
		} else 
			return null;
		return resource;
	}
	
	/**
	 * @param skosManager used to find the object
	 * @return the concept for the object value or null if the object is not a concept
	 */
	public Concept getObjectConcept(SkosManager skosManager) {
		Resource aResource = findSkosResource(skosManager, this.getSubject(), this.getObject().toString());
		if (aResource instanceof Concept)
			return (Concept)aResource;
		else
			return null;
	}
	
	/**
	 * @param skosManager used to find the object
	 * @return the conceptScheme for the object value or null if the target object is not a Scheme
	 */
	public NoScheme getObjectConceptScheme(SkosManager skosManager) {
		Resource aResource = findSkosResource(skosManager, this.getSubject(), this.getObject().toString());
		if (aResource instanceof SchemeInterface)
			return (NoScheme)aResource;
		else
			return null;
	}
	
	/**
	 * Create a statement, convenience method callable by a bean method.
	 * 
	 * @param skosManager
	 * @param about
	 * @param property
	 * @param relQualifier
	 * @param literal
	 * @param literalLanguage
	 * @param notation
	 * @param rel
	 * @return
	 */
	public static SkosStatement makeSkosStatement(SkosManager skosManager, String about, String property, String relQualifier, String literal, String literalLanguage, String notation, String rel) {
		SkosStatement statement = null;
		Resource aSubject = findSkosResource(skosManager, null, about);
		if (aSubject != null) {
			Value o = null;
			Predicate currProperty = Predicate.find(aSubject, property);
			if (currProperty != null) {
				Class objectClass = currProperty.getObjectClass();
				if (objectClass == LocalLinkedConcept.class) {
					if (rel != null) {
						o = new URIImpl( new StringBuilder(LocalLinkedConcept.SESAME_NAMESPACE).append(rel).toString());
					}
				} else if (objectClass == LinkedConcept.class) {
					if (rel != null) {
						o = new URIImpl( new StringBuilder(LinkedConcept.SESAME_NAMESPACE).append(rel).toString());
					}
				} else if (objectClass == Term.class) {
					if (literal != null) {
						if (literalLanguage == null) 
							literalLanguage = "";
						o = new LiteralImpl(literal, literalLanguage);
					}
				} else if (objectClass == Url.class) {
					if (literal != null) {
						if (literalLanguage == null) 
							literalLanguage = "";
						o = new LiteralImpl(literal, literalLanguage);
					}
				} else if (objectClass == Notation.class) {
					if (notation != null) {
						//must remove spaces (e.g. in prefLabel)
						o = new URIImpl( new StringBuilder(Notation.SESAME_NAMESPACE).append(SkosUtil.normalizeAbout(notation)).toString());
					}
				}
				statement = new SkosStatement(aSubject, currProperty, o);
				statement.setRelationQualifier(relQualifier);
			}
		}
		return statement;
	}
	
	/**
	 * Avoid adding the same relation twice
	 * @return the existing object equal to the object of this statement, or null
	 */
	public Value findExistingRelation() {
		Predicate predicate = (Predicate)getPredicate();
		Value theObject = getObject();
		
		if (predicate != null && theObject != null) {
			//find existing object if any
			LinkedList<Value> content = null;
			try {
				content = (LinkedList<Value>)Predicate.getAll[predicate.ordinal()].invoke(getSubject());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			
			if (content != null) {
				//relations are compared by their toString value
				for (Value aResource:content) {
					//prevent adding equal relations
					if (aResource != null && 
							aResource.toString().equals(theObject.toString())) {
						return aResource;
					}
				}
				//the end of the loop is reached: no value matching
				return null;
			} else {
				return null;
			}
		} else return null;
	}

	/**
	 * Create a new object with the given status, or return the object if it already has the expected type
	 * @return the prepared or the existing object, null if the object cannot be converted
	 */
	public Value prepareNewObject(Status aStatus) {
		Predicate predicate = (Predicate)getPredicate();
		if (predicate != null) {
			Class objectType = predicate.getObjectClass();
			Value theObject = getObject();
			
			if (objectType == Term.class) {
				if (theObject instanceof Term) {
					return theObject; //keep this object
				} else if (theObject instanceof Literal) {
					Term aTerm = new Term(((Literal)theObject).getLanguage(), TermFormat.REGULAR,
							((Literal)theObject).getLabel(), termSource);
					aTerm.setCurrentStatus(aStatus);
					return aTerm;
				}
			} else if (objectType == Url.class) {
				if (theObject instanceof Url) {
					return theObject;
				} else if (theObject instanceof Literal) {
					Url anUrl = new Url(((Literal)theObject).getLanguage(), ((Literal)theObject).getLabel());
					anUrl.setCurrentStatus(aStatus);
					return anUrl;
				}
			} else if (objectType == LinkedConcept.class) {
				if (theObject instanceof LinkedConcept && !(theObject instanceof LocalLinkedConcept)) {
					return theObject;
				} else 
					if (theObject instanceof LocalLinkedConcept) {
					LinkedConcept aLink = new LinkedConcept((Concept)getSubject(), (LocalLinkedConcept)theObject);
					aLink.setCurrentStatus(aStatus);
					return aLink;
				} else if (theObject instanceof URI) {
					return new LinkedConcept(((URI)theObject).getLocalName(), aStatus, relationQualifier);
				}
			} else if (objectType == LocalLinkedConcept.class) {
				if (theObject instanceof LocalLinkedConcept) {
					return theObject;
				} else if (theObject instanceof URI) {
					return new LocalLinkedConcept(((URI)theObject).getLocalName(), aStatus, relationQualifier);
				}
			} else if (objectType == Notation.class) {
				//theObject must be a URI
				if (theObject instanceof URI) {
					return new Notation(((URI)theObject).getLocalName(), aStatus);
				}
			}
		}
		return null;
	}
	
	/**
	 * Add the preparedObject to the collection specified by the predicate of this statement
	 * @param preparedObject
	 * @return
	 */
	public boolean addRelation(Value preparedObject) {
		Predicate predicate = (Predicate)getPredicate();
		if (predicate != null) {
			LinkedList<Value> content = null;
			try {
				content = (LinkedList<Value>)Predicate.getAll[predicate.ordinal()].invoke(getSubject());
				return content.add(preparedObject);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return false;
		} else {	
			return false;
		}
	}

	public boolean removeRelation(Value existingObject) {
		Predicate predicate = (Predicate)getPredicate();
		if (predicate != null) {
			LinkedList<Value> content = null;
			try {
				content = (LinkedList<Value>)Predicate.getAll[predicate.ordinal()].invoke(getSubject());
				return content.remove(existingObject);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return false;
		} else {	
			return false;
		}
	}
}
