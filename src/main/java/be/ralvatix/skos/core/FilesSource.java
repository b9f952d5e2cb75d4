package be.ralvatix.skos.core;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** Loads a flat list of Files. Each matching file is transformed in a concept,
 * whose about is built from the directory names and the file name without extension. */

public class FilesSource {
	private static Logger log = Logger.getLogger(FilesSource.class);
	
	/** Concatenate the parts, each followed by the delimiter */
	private static String unsplit(String source[], String delimiter){
		StringBuffer result = new StringBuffer();
		for(String line : source){
			result.append(line).append(delimiter);
		}
		return result.toString();
	}
	
	/** Recursively add the fileNames that satisfy the extension of the filter.
	 * A directory does not add any concept by itself; its matching files are added.
	 * The about is the names of the directories below the starting one, each followed by "__",
	 * then the file name without extension.<br/> 
	 * <em>prefLabel=</em> file name without extension, followed by the directory path if any.<br/>
	 * <em>scopeNote=</em> date of the last modification.<br/>
	 * */
	private static void addDirectory( 
	        ConceptScheme aScheme,
	        File directoryHandle,
	        String rootNames[],
	        OurFileFilter fnf){
		String fileNames[]=directoryHandle.list(fnf);
		if(fileNames!=null && fileNames.length>0){
			for(String fileName: fileNames){
				File fileHandle=new File(directoryHandle,fileName);
				if(fileHandle.isDirectory()){
					String newRootNames[] = new String[rootNames.length+1];
					for(int j=0;j<rootNames.length;j++){
						newRootNames[j]=rootNames[j];
					}
					newRootNames[rootNames.length]=fileName;
					addDirectory(aScheme,fileHandle,newRootNames,fnf);
				}
				else{
					int posExtension=fileName.lastIndexOf(new StringBuilder().append('.').append(fnf.getExtension()).toString());
					String currCode = new StringBuilder().append(unsplit(rootNames,"__")).append(fileName.substring(0,posExtension)).toString();
					Concept entry=aScheme.findAbout_Concept(currCode);
					if (entry==null){
					   entry= Concept.ensure(aScheme,currCode);
					   entry=aScheme.putConcept(currCode,entry); //entry initialised later
					   entry.putPrefLabel("", null, new StringBuilder().append(fileName.substring(0,posExtension)).
							  append(rootNames.length>0 ? new StringBuilder().append(" (").append(unsplit(rootNames,"/")).append(")").toString() : "").toString(),null,null); 
					   // prefLabel = e.g. "log"
					   Date aDate=new Date(fileHandle.lastModified());
					   String currNote=aDate.toGMTString();
					   entry.putScopeNote("",null,currNote,null);
					   entry.putUrl("",fileHandle.getAbsolutePath()); // path
					}
				}
			}

		}
	}
	
	/** Load a flat list from the files of the directory. */
	protected static void load(
			ConceptScheme aScheme, 
			Properties properties, 
			String configFile,
			Map<String,String> notationsDefinitions){
		
		String pattern=properties.getProperty("extension");
		if((pattern==null) || pattern.isEmpty()){
			log.error(aScheme.getAbout() + ": extension=extension-of-files-to-include is not specified.");
		}
		else{
			String directory=properties.getProperty("directory");
			if(directory==null || directory.isEmpty()){
				File configFileHandle = new File(configFile);
				directory=configFileHandle.getParent();
			}
			File directoryHandle = new File(directory);
			if(directoryHandle.isDirectory()){
				OurFileFilter fnf=new OurFileFilter(pattern);
				addDirectory(aScheme,directoryHandle,new String[]{},fnf);
			}
			else{
				log.error(aScheme.getAbout() + ": directory="+directory+" is not a real directory.");
			}
		}
		if( log.getEffectiveLevel().equals(Level.DEBUG)){
			StringBuffer result= new StringBuffer();
			for(Concept aConcept : aScheme.getConcept()) {
				result.append(aConcept.toString());
				result.append(" -- ");
			}
			log.debug(result.toString());
		}
	}
	
	private static class OurFileFilter implements FilenameFilter {
		
		String extension="";
		
		OurFileFilter(String extension){
			this.extension=extension;
		}
		
		/** true if name ends with '.'+extension, or if name is a directory, or if no extension is set.*/
		public boolean accept(File dir, String name){
			if(extension==null || extension.isEmpty()){
				return true;
			}
			if(name.endsWith(new StringBuilder().append('.').append(extension).toString())){
				return true;
			}
			if(new File(dir,name).isDirectory()){
				return true;
			}
			return false;
		}

		public String getExtension() {
			return extension;
		}

		public void setExtension(String extension) {
			this.extension = extension;
		}
		
	}
}
