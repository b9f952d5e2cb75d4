package be.ralvatix.skos.core;

/**
 * An element analyzed by the tokeniser of the metadata.
 */
public class MetadataValueToken {
    
    String value;
    Concept concept;
    boolean word;
    boolean blankAfter;
    
    /**
     * Construct a token that is text only.
     * @param aValue The value.
     * @param word Is the value a word.
     * @param blankAfter Is the token followed by a blank.
     */
    MetadataValueToken(String aValue, boolean word, boolean blankAfter) {
        value = aValue;
        concept = null;
        this.word = word;
        this.blankAfter = blankAfter;
    }
    
    /**
     * Construct a token that is a concept.
     * @param aConcept The concept with its value to serve for pattern matching.
     * @param blankAfter Is the token followed by a blank.
     */
    MetadataValueToken(Concept aConcept, boolean blankAfter) {
        value = aConcept.getScheme_About();
        concept = aConcept;
        word = true;
        this.blankAfter = blankAfter;
    }
    
    public String getValue() {
        return value;
    }
    
    public void setValue(String value) {
        this.value = value;
    }
    
    public Concept getConcept() {
        return concept;
    }
    
    public void setConcept(Concept concept) {
        this.concept = concept;
        this.value = this.concept.getScheme_About();
        this.word=true;
    }
    
    public boolean isWord() {
        return word;
    }
    
    public void setWord(boolean word) {
        this.word = word;
    }
    
    public boolean isBlankAfter() {
        return blankAfter;
    }
    
    public void setBlankAfter(boolean blankAfter) {
        this.blankAfter = blankAfter;
    }
    
    @Override
    public String toString() {
        return value + (blankAfter? " " : "");
    }

}
