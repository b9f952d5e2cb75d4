/*
 * Notation names a concept by a scheme code and a notation joined with an underscore, and
 * normalizes both parts through SkosUtil.normalizeAbout. It exposes that pair as an RDF URI: the
 * namespace is the fixed SESAME_NAMESPACE prefix and the local name is the joined key. An optional
 * Status can also be attached, either by its name or as an enum value, and it plays no part in
 * identity.
 */
package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.rdf.changes.StatusInterface;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.openrdf.model.URI;

/**
 * A URI that extends a basic concept to form a notation unique
 * inside the scheme
 */
public class Notation implements URI,StatusInterface {
    
    private static final long serialVersionUID = 1L;
    private String scheme;
    private String notation;
    private Status status;
    public static String SESAME_NAMESPACE="Notation:";
   
    public Notation() {
    }
    
    public Notation(String aScheme,String aNotation){
        this.setScheme(aScheme);
        this.setNotation(aNotation);
    }
      
    /**
     * The normalized input must hold an underscore, and it is split at the first one, so
     * "abc_12_x" gives scheme "abc" and notation "12_x"; without an underscore indexOf returns -1
     * and substring throws.
     */
    public Notation(String schemeAbout_notation,
        Status aStatus){
        this.status=aStatus;
        String anAbout= SkosUtil.normalizeAbout(schemeAbout_notation);
        int i=anAbout.indexOf('_');
        this.setScheme(anAbout.substring(0, i));
        this.setNotation(anAbout.substring(i+1));
    }
    
    /**
     * Returns null instead of an instance when either part is null or normalizes to an empty
     * string; the fields are assigned directly because both values are already normalized.
     */
    public static Notation newValid(String aScheme,String aNotation){
        if (aScheme==null) return null;
        if (aNotation==null)return null;
        aScheme = SkosUtil.normalizeAbout(aScheme);
        if (aScheme.length()==0) return null;
        aNotation = SkosUtil.normalizeAbout(aNotation);
        if (aNotation.length()==0) return null;
        
        Notation result= new Notation();
        result.scheme=aScheme;
        result.notation=aNotation;
        
        return result;
    }
    
    
    
    @XmlValue
    public String getNotation() {
        return notation;
    }
    
    @XmlAttribute(required=true)
    public String getScheme() {
        return scheme;
    }
    
    /**
     * Plain concatenation turns a null part into the text "null", so scheme "abc" with no notation
     * yields "abc_null".
     */
    @XmlTransient
    public String getScheme_About(){
        return scheme+'_'+notation;
    }

    public void setNotation(String notation) {
        if (notation==null) this.notation=null;
        else this.notation = SkosUtil.normalizeAbout(notation);
    }

    public void setScheme(String scheme) {
        if (scheme==null) this.scheme=null;
        else this.scheme = SkosUtil.normalizeAbout(scheme);
    }


    @Override
    @XmlAttribute(name="status")
    public String getStatus() {
        if (status==null) return null;
        return status.toString();
        
    }
    
    /**
     * Strips an optional "status_" prefix before Status.valueOf, so "status_X" and "X" give the
     * same constant; an unknown name makes valueOf throw IllegalArgumentException.
     */
    @Override
    public void setStatus(String aStatus) {
        if (aStatus==null || aStatus.isEmpty()) status=null;
        else {
            if (aStatus.startsWith("status_")) aStatus=aStatus.substring("status_".length());
            status=(Status.valueOf(aStatus));
        }
    }
    @Override
    @XmlTransient
    public Status getCurrentStatus(){
        return status;
    }
    /**
     * Null is ignored here, so unlike setStatus with an empty string this setter cannot clear the
     * status.
     */
    @Override
    public void setCurrentStatus(Status status) {
        if (status==null) return;
        this.status=status;
    }
    
    @Override
    public String toRdfObjectUrl() {
        return "&notation="+getScheme_About();
    }

    @Override
    public String toJavaScriptParameters() {
        return ",notation:'" + getScheme_About()+"'";
    }
    
    @Override
    public String toString(){
        return getNamespace()+getScheme_About();
    }
    
    public String stringValue(){
        return getNamespace()+getScheme_About();
    }
    
    @Override
    public String getNamespace(){
        return SESAME_NAMESPACE;
    }

    @Override
    public String getLocalName() {
        return getScheme_About();
    }
    
    /**
     * Only the joined scheme and notation key is compared, matching hashCode, so two notations
     * that differ only in status are equal.
     */
    @Override
    public boolean equals(Object o) {
        if(o==null) return false;
        if(this==o) return true;
        if(!(o instanceof Notation)) return false;
        return this.getScheme_About().equals(((Notation)o).getScheme_About());    
    }
       
    @Override
    public int hashCode(){
        String identifier = this.getScheme_About();
        if(identifier==null) return 0;
        return identifier.hashCode();      
    }
 
}
