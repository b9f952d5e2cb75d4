/*
 * Builds a scheme's concepts from a Java enum named by the "class" property: each constant becomes
 * a concept whose about is the constant's name, whose prefLabel is its toString() and whose URL is
 * the class name, a dot and the name. A missing property or unknown class is only logged.
 */
package be.ralvatix.skos.core;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** Loads a flat list of items from a Java Enum. */

public class EnumSource {
	private static Logger log = Logger.getLogger(EnumSource.class);
	
	/** Load a sequence of item from a Java enum. */
	protected static void load(
			ConceptScheme aScheme, 
			Properties properties, 
			String configFile,
			Map<String,String> notationsDefinitions){
		
		String className=properties.getProperty("class");
		if((className==null) || className.isEmpty()){
			log.error(aScheme.getAbout() + ": class=package.class-name must be specified in "+configFile);
		}
		else{
			try{
				Class enumClass=Class.forName(className);
				// A class that exists but is not an enum adds nothing and logs nothing.
				if(enumClass.isEnum()){
					Object[] enumConstants= enumClass.getEnumConstants();
					for(Object oneEnumObject : enumConstants ){
						String currCode= ((Enum)oneEnumObject).name();
						Concept entry=aScheme.findAbout_Concept(currCode);
						// Concepts already present under that about keep their labels and URL.
						if (entry==null){
							entry= Concept.ensure(aScheme,currCode);
							entry=aScheme.putConcept(currCode,entry); //entry initialised later
							entry.putPrefLabel("",null,((Enum)oneEnumObject).toString(),null,null); // prefLabel = e.g. "Terminal"
							entry.putUrl("",className+'.'+currCode);
						}
					}
				}
			}
			catch(ClassNotFoundException cnfe){
				log.error(aScheme.getAbout()+": Class "+className+" does not exist.");
			}
		}
		// Dumps every concept of the scheme, not just those added here, only when the effective
		// level is exactly DEBUG.
		if( log.getEffectiveLevel().equals(Level.DEBUG)){
		    StringBuffer result= new StringBuffer();
		    for(Concept aConcept : aScheme.getConcept()) {
		    	result.append(aConcept.toString());
		    	result.append(" -- ");
		    }
		    log.debug(result.toString());
		}
	}
}
