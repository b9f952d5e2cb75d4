package be.ralvatix.skos.core;

import java.util.LinkedList;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** A use is the content of a metadata field.<br/>
 */

public class ConceptUse{
	
	private static Logger log = Logger.getLogger(ConceptUse.class);
	
	/** Field to which the use attaches.*/
	MetadataProperty field;
	
	/** Prefix.	Empty by default. */
	LinkedList <String> prefix=new LinkedList <String>();
	
	/** Concept. null by default */
	Concept concept=null;
	
	/** Suffix. Empty by default */
	LinkedList <String> suffix=new LinkedList <String>();
	
	/** Additional info. May be null. */
	String additionalInfo="";
	
	public ConceptUse(SkosManager skosManager,String value){
		if(value == null ){
			return;
		}
		boolean ok = parse(skosManager,null, value);
		if(!ok) {
			log.debug(value + " unrecognized.");
		}
	}
	
	/** Constructor from a MetadataProperty.<br/>
	 * Note that the instance is <em>not initialised</em>, but its field is set. 
	 * @param field Field */
	public ConceptUse(MetadataProperty field){
		this.field=field;
	}
	
     public ConceptUse(SkosManager skosManager,MetadataProperty field,  String value){
    	 this.field=field;
    	 if(value == null ){
    		 return;
    	 }
    	 boolean ok = parse(skosManager,field, value);
    	 if(!ok) {
    		 log.info("Field " + field.toString() + ", value=" + value + " unrecognized." );
    	 }
     }

     private boolean parse(SkosManager skosManager,MetadataProperty field,  String input){
    	 this.concept=null;
		 this.additionalInfo=""; 
    	 if(input==null){
    		 return false;
    	 }
    	 input=input.trim();
		 if (input.length()==0){
			 return false;
		 }
		 boolean subst = false;
		 boolean closed = false;
		 if(field!=null){
			 closed = this.field.isClosed();
		 }
		int pos=input.indexOf('_');
		while(pos>=0){
			//assume that this position is the centre of a keyword
			//back to start of the word, and forward to the end of the word
			int i=pos-1;
			for(;i>=0;i--){
				if(!Character.isJavaIdentifierPart(input.charAt(i))){break;}
			}
			i++;
			int j=pos+1;
			for(;j<input.length();j++){
				if(!Character.isJavaIdentifierPart(input.charAt(j))){break;}
			}
			String fullHandle= input.substring(i,j);
			
			Concept aConcept;
			if(field!=null){
				aConcept= skosManager.getScheme_Concept(fullHandle,field.getDefaultScheme());
			}
			else{
				aConcept= skosManager.getScheme_Concept(fullHandle);
			}
			if(aConcept!=null){
				input=(input.substring(0,i)+input.substring(j)).trim();
		   		if (aConcept.getInScheme().equals(skosManager.getPrefixes())){
   					prefix.add(aConcept.getAbout());
   				}
   				else{
   					if (aConcept.getInScheme().equals(skosManager.getSuffixes())){
   						suffix.add(aConcept.getAbout());
   					}
   					else{
   						concept=aConcept;
   						subst = true;
   					}
   				}
				//restart at the beginning of the shortened input
				pos=input.indexOf('_');
				continue;
			}
			//underscore without corresponding concept: look further
		    pos=input.indexOf('_',j);
		}
		// no more underscore
		//remaining text is additional info, though it is not stricto sensu
		if(subst){
			additionalInfo=input.trim();
			return true;
		}
		if (input.length()==0){
			return false;
		}
		if(field != null && field.getDefaultScheme()!=null){
			SchemeInterface aScheme = skosManager.getScheme(field.getDefaultScheme());
			if(aScheme==null){
				additionalInfo=input.trim();
				return !closed;
			}
			concept=aScheme.getConcept(input);
			if(concept==null){
				additionalInfo=input.trim();
				return !closed;
			}
			return true;
		}
		additionalInfo=input.trim();
		return !closed;
    }
    
    /** Returns the field to which this value attaches.
     * @return field a Field */
    public MetadataProperty getField() {
		return field;
	}

	/** Set the Field at which this value is attached.
     * @param field a Field */	
	public void setField(MetadataProperty field) {
		this.field = field;
	}

	/** Get the list of prefixes for that concept instanciation.<br/>
	 * @return a LinkedList<String>.<br/>
	 * 
	 */
	public LinkedList <String> getPrefix() {
		return prefix;
	}

	/** Return prefix as a String, where the prefixes are separated by exactly one space.
	 * If the total number of prefixes exceeds the field.getMaxPrefix() limit, only the first few are kept; without field, all are. 
	 * @return prefix
	 */
	public String getPrefixString() {
		if(prefix == null || prefix.size()==0){
			return "";
		}
		StringBuffer result= new StringBuffer();
		int max = field == null ? prefix.size() : field.getMaxPrefix();
		for(String aPrefix : prefix){
			if(--max<0){ break; }
			if(result.length()>0){
				result.append(' ');
			}
			result.append(aPrefix.trim());
		}
		return result.toString();
	}
	
	/** Set the list of prefixes for that concept instantiation.
	 * @param prefix A LinkedList of strings.
	 */
	public void setPrefix(LinkedList<String> prefix) {
		this.prefix = prefix;
	}

	/**
	 * 
	 * @return this concept 
	 */
	public Concept getConcept() {
		return concept;
	}

	public void setConcept(Concept concept) {
		this.concept = concept;
	}

	public LinkedList <String> getSuffix() {
		return suffix;
	}
	
	/** Return suffix as a String, where the suffixes are separated by exactly one space.
	 * If the total number of suffixes exceeds the field.getMaxSuffix() limit, only the first few are kept; without field, all are. 
	 * @return suffix
	 */
	public String getSuffixString() {
		if(suffix == null || suffix.size()==0){
			return "";
		}
		StringBuffer result= new StringBuffer();
		int max = field == null ? suffix.size() : field.getMaxSuffix();
		for(String aSuffix : suffix){
			if(--max<0){ break; }
			if(result.length()>0){
				result.append(' ');
			}
			result.append(aSuffix.trim());
		}
		return result.toString();
	}

	public void setSuffix(LinkedList<String> suffix) {
		this.suffix = suffix;
	}

	/** Return the use as a string, with prefixes and suffixes
	 * 
	 */
	public String toString(){
		String result="";
		if(prefix!=null && prefix.size()>0)result += prefix.getFirst()+'_'+" ";
		if(concept!=null)result += concept.getScheme_About()+" "; 
		if(suffix!=null && suffix.size()>0)result += '_'+suffix.getFirst();
		if(additionalInfo!=null && additionalInfo.length()>0) result+=" "+additionalInfo;
		return result;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		if( additionalInfo==null){
			this.additionalInfo=null;
		}
		else{
			this.additionalInfo = additionalInfo;
			
		}
	}
	
	private static final Pattern nonWordSeparator=Pattern.compile("\\W+");
	
	/** split into words and force underscore at end */
	public static String normPrefix(String stringPrefix){
		if(stringPrefix==null){
			return "";
		}
		StringBuffer result=new StringBuffer();
        String prefixes[]=nonWordSeparator.split(stringPrefix);
		if(prefixes!=null){
			for(String aPrefix :prefixes){
				if(aPrefix.length()>0){
					if(aPrefix.startsWith("prefixes_")){
						aPrefix=aPrefix.substring("prefixes".length()+1);
					}
					if(aPrefix.charAt(aPrefix.length()-1)!='_'){
						aPrefix+='_';
					}
					if(result.length()>0){
						result.append(' ');
					}
					result.append(aPrefix);
				}
			}
		}
		return result.toString();
	}
	
	/** split into words and force underscore at beginning */
	public static String normSuffix(String stringSuffix){
		if(stringSuffix==null){
			return "";
		}
		StringBuffer result=new StringBuffer();
        String suffixes[]=nonWordSeparator.split(stringSuffix);
		if(suffixes!=null){
			for(String aSuffix :suffixes){
				if(aSuffix.length()>0){
					if(aSuffix.startsWith("suffixes_")){
						aSuffix=aSuffix.substring("suffixes".length());
					}
					else{
						if(aSuffix.charAt(0)!='_'){
							aSuffix='_'+aSuffix;
						}
					}
					if(result.length()>0){
						result.append(' ');
					}
					result.append(aSuffix);
				}
			}
		}
		return result.toString();
	}		
}
