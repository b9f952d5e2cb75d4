/*
 * Holds one hit of a concept search: the preferred label, the matched synonym and its language, a
 * note, the concept's about and a quality score where higher is better. toFullOption and toOption
 * turn a hit into display text. equals and hashCode depend on about alone, so hits for one concept
 * collapse in sets and map keys.
 */
package be.ralvatix.skos.search;

import java.util.Objects;

public class SearchResult {
	String about;
    String label;
    String synonym;
    String synonymLanguage;
    String note;
    /** match quality, higher is better */
    float quality;
    
    
    
    /**
     * Arguments map to fields by role, not by position: aPref becomes label, aName becomes synonym
     * and scopeNote becomes note.
     */
    public SearchResult(String aPref,String aName,String aLang,String scopeNote,String about,float qual) {
    	this.about=about;
    	label=aPref;    	
    	synonym=aName;
    	synonymLanguage=aLang;
    	note=scopeNote;
    	this.quality=qual;
    }
    

    public String toFullOption(){
    	String aSyn="";
    	String lang=this.getSynonymLanguage();
    	String aName=this.getSynonym();
    	String aNote=this.getNote();
    	// The synonym part appears only for a non-empty synonym that differs from the label; label
    	// Cat, synonym Felis, language la and note Pet give Cat ⇐(la)Felis: Pet.
    	if((aName!=null)&&!aName.isEmpty()&&!aName.equals(this.getLabel()))
    	{
    		lang= ((lang!=null)&&!lang.isEmpty())?"("+lang+")":"";
    		aSyn=" \u21d0"+lang+ aName;
    	}
    	return this.getLabel()+aSyn+(((aNote==null)||aNote.isEmpty())?"":": "+aNote);
    }
    
    /** same as toFullOption but without the note */
	public String toOption(){
    	String aSyn="";
    	String lang=this.getSynonymLanguage();
    	String aName=this.getSynonym();
    	if((aName!=null)&&!aName.isEmpty()&&!aName.equals(this.getLabel()))
    	{
    		lang= ((lang!=null)&&!lang.isEmpty())?"("+lang+")":"";
    		aSyn=" \u21d0"+lang+ aName;
    	}
    	return this.getLabel()+aSyn;
    }


	/** Two results of the same concept are equal, whatever label matched. */
	@Override
	public boolean equals(Object o) {
		return o instanceof SearchResult && Objects.equals(about, ((SearchResult) o).about);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(about);
	}

	public String getAbout() {
		return about;
	}


	/**
	 * Changing about on a result already held in a hash set or map breaks its lookup, since the
	 * hash comes from about.
	 */
	public void setAbout(String about) {
		this.about = about;
	}


	public String getLabel() {
		return label;
	}


	public void setLabel(String label) {
		this.label = label;
	}


	public String getSynonym() {
		return synonym;
	}


	public void setSynonym(String synonym) {
		this.synonym = synonym;
	}


	public String getSynonymLanguage() {
		return synonymLanguage;
	}


	public void setSynonymLanguage(String synonymLanguage) {
		this.synonymLanguage = synonymLanguage;
	}


	public String getNote() {
		return note;
	}


	public void setNote(String note) {
		this.note = note;
	}


	public float getQuality() {
		return quality;
	}


	public void setQuality(float quality) {
		this.quality = quality;
	}
    
}
