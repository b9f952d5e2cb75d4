package be.ralvatix.skos.core;

import be.ralvatix.skos.xml.NoXmlDeclarationFileOutputStream;
import be.ralvatix.skos.xml.XMLUtil;
import be.ralvatix.util.RunCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stax.StAXResult;
import javax.xml.transform.stax.StAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;

public class XmlSource 
{
	static Logger log = Logger.getLogger(XmlSource.class);
	
	/*
	 * JAXB code is below, for XML encoded data
	 */
	public static JAXBContext jc = null;
	
	public static synchronized JAXBContext getJC()
	{
		try {
			jc = JAXBContext.newInstance( "be.ralvatix.skos.core" );
		} catch (JAXBException je) {
			je.printStackTrace();
			jc = null;
		}
		
		return jc;
	}
	
	public static void marshall( ConceptScheme aScheme, String cacheFileName )
	{
		OutputStream dataOutputStream = null; 
		String dataOutputLocation = ""; // whenever we can get the stream, we can get the location; if not, it is not possible to use it in any error message either
		try {
			File cacheFile = new File(cacheFileName);
			dataOutputLocation = cacheFile.getAbsolutePath();
			dataOutputStream = new FileOutputStream(cacheFile);
		} catch (IOException ioe) {
			dataOutputStream = null;
		}
				
		if ( dataOutputStream != null )
		{
			JAXBContext jc = null;
			try {
				jc = XmlSource.getJC();
				
				if ( jc != null )
				{
					Marshaller m = jc.createMarshaller();
					m.setProperty( Marshaller.JAXB_FORMATTED_OUTPUT, true );
					m.marshal(aScheme, dataOutputStream);
		            RunCommand.closeAble(dataOutputStream, "data output stream " + dataOutputLocation); // to always nullify the object
		 		}
			} catch ( JAXBException je ) {
				log.error("XML generation exception: " + je.toString() );
				je.printStackTrace();
				RunCommand.closeAble(dataOutputStream, "data output stream " + dataOutputLocation);
			}
		}
	} // end of marshall
    
	/**
	 * 
	 * @param skosManager manager giving the configuration directory
	 * @param sourceType type of the source data
	 * @param aScheme scheme to read
	 * @param properties settings of the scheme (cache, refresh, url, file, xslt, chunk and XSLT parameters)
	 * @param configFile settings file name, used to derive default file names
	 * @param reload reload data-call
	 */
	protected static void load(SkosManager skosManager, SchemeFactoryType sourceType, ConceptScheme aScheme, Properties properties, 
				 String configFile, boolean reload )
	{
		boolean caching = !reload; // when reloading, ignore whatever is in the cache
		String cacheFileName = properties.getProperty("cache");
		if ( cacheFileName == null 
			|| cacheFileName.length() == 0 )
			{ // create a default cchefile from the settings file name
				cacheFileName = configFile.replaceFirst("\\.[a-zA-Z0-9]*$", "") + "-cache.xml"; // strip extension
				
			}

		String refreshingHours = properties.getProperty("refresh");
		int refresh = Integer.MAX_VALUE;
		if (refreshingHours != null && !refreshingHours.isEmpty()) {
		
			try {
				refresh = Integer.valueOf( refreshingHours );
			} catch (NumberFormatException nfe)
			{ 
				log.error("Cache refreshing delay must ge given as a number of hours", nfe);
				refresh = Integer.MAX_VALUE;
			}
		}
		if ( refresh <= 0 )
			{ // eg refresh is set to neg
				caching = false; // ignore the cache, force new read
			}
		
		boolean isURL = true;
		String anURL = properties.getProperty("url");
		String sourceFileName = null;
		File sourceFile = null;
		if ( anURL == null 
			|| anURL.length() == 0 )
			{ // use a local file
				isURL = false;
				sourceFileName = properties.getProperty("file");
				if ( sourceFileName == null
					|| sourceFileName.length() == 0 )
				{ // create a deault data source name from the settings file name
					sourceFileName = configFile.replaceFirst("\\.[a-zA-Z0-9]*$", "") + "." + sourceType.toString().toLowerCase();
				}
				sourceFile = new File(sourceFileName); // sourceFile is null when URL
			}
		
		String aXSLT = properties.getProperty("xslt");
		if ( aXSLT == null
				&& sourceType != SchemeFactoryType.XML )
			{
				aXSLT = skosManager.getConfigDirectory() + "" + sourceType.toString().toLowerCase() + "2skosXml.xslt";
			}
		if ( aXSLT == null
			|| aXSLT.isEmpty() )
			{ // without XSLT, the source is read directly and no cache is used
				caching = false;
			}
 
		InputStream dataInputStream = null; 
		String dataInputLocation = ""; // whenever we can get the stream, we can get the location; if not, it is not possible to use it in any error message either
		if ( caching )
		{
			try {
				File cacheFile = new File(cacheFileName);
				long cacheLastWritten = cacheFile.lastModified();
				long ageHours = ( new Date().getTime() - cacheLastWritten ) / (1000 * 60 * 60 ); // milliseconds to hours
				if ( ageHours >= refresh )
					{ // cache is too old
						caching = false;
						log.info(cacheFileName + " too old, will be refreshed");
					}
				else
					if ( sourceFile != null 
						&& cacheLastWritten < sourceFile.lastModified() )
					{ // cache is older than source file
						caching = false;
						log.info(cacheFileName + " older than " + sourceFileName + ", will be refreshed");
					} 
					else
					{ // get cache
						dataInputLocation = cacheFile.getAbsolutePath();
						dataInputStream = new FileInputStream(cacheFile);
					}
			} catch (IOException ioe) {
				dataInputStream = null;
			}
		}
		
		if ( ! caching // read new data if cache is not good enough
				|| dataInputStream == null ) // the cache could not be opened, read the source again
		{
			caching = false; // data is read from the source, not from the cache
			try {
				if ( isURL )
				{
					URL sourceURL = new URL(anURL);
					dataInputLocation = anURL; 
					dataInputStream = sourceURL.openStream();
				}
				else
				{
					dataInputLocation = sourceFileName;  // if there is a future exception, we know this incorrect parameter value
					dataInputStream = new FileInputStream(sourceFileName);
				}
			} catch (IOException ioe) {
				log.error("Error opening stream to read=" + (isURL ? anURL : sourceFileName), ioe);
				ioe.printStackTrace();
			}
		} // end next URL try
		
		if ( dataInputStream != null )
		{ // we have a stream to read from, either the cache or the source
			JAXBContext jc = null;
			Unmarshaller u = null;
			try {
				jc = XmlSource.getJC();
				u = jc.createUnmarshaller();
			} catch ( JAXBException je ) {
				je.printStackTrace();
			}
			
			if ( jc != null )
			{
	            ConceptScheme xScheme = null; // unmarshall into this, to be signalled by null
	            
	            if ( caching || aXSLT == null || aXSLT.isEmpty() )
	            { // normal fast loading
					try {
		 				xScheme = (ConceptScheme)u.unmarshal( dataInputStream );
					} catch ( JAXBException je ) {
						log.error("XML Parsing exception: " + je.toString() );
						xScheme = null;
						je.printStackTrace();
					}
	            }
				else
				{ // transform with the XSLT into the cache file, then read the cache file back
		            Transformer transformer = null;
			        try {
			        	 transformer = XMLUtil.openStandardTransformer(aXSLT);
		        } catch (Exception e) {
		        	log.error("XSLT Program Compile exception: " + e.toString() );
		        	transformer = null;
		        }
		        
		        if ( transformer == null )
		        {
		        	RunCommand.closeAble(dataInputStream, dataInputLocation);
		        	return;
		        }

			    for (String key: properties.stringPropertyNames() ) 
			    {
			       String value = (String) properties.get(key);
			       transformer.setParameter(key, value);
			    }

				XMLInputFactory xmlif = XMLInputFactory.newInstance();
				xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				XMLStreamReader xmlr = null;
		        try {
		        	xmlr = xmlif.createXMLStreamReader(dataInputStream);
		        } catch (XMLStreamException e) {
		        	log.error(dataInputStream, e);
					RunCommand.closeAble(dataInputStream, dataInputLocation); // to always nullify the object, for GC to be remove the file from open files
					return;
				}
		        
				String chunking = properties.getProperty("chunk");
			FileReader fileReader = null;  // for reading back from file immediately
			
			FileOutputStream resultStream = null;
	        StAXResult xmlResult;
			XMLStreamWriter xmlStreamWriter = null;
			boolean cacheWritten = false; // a cache file cut short by an error is removed below

			try {
		        XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
		        
		        if ( chunking != null
		        	&& ! chunking.isEmpty() ) // only apply chunking on request
		        { // this approach writes all results to one final file
		
					resultStream = new NoXmlDeclarationFileOutputStream(cacheFileName);
			        xmlStreamWriter = outputFactory.createXMLStreamWriter(resultStream, "UTF-8");
					xmlStreamWriter.writeStartDocument("UTF-8","1.0");
			        xmlStreamWriter.writeStartElement("conceptScheme");
					xmlStreamWriter.writeAttribute("about", aScheme.getAbout());
					xmlStreamWriter.writeComment("Cached XML serialization for scheme " + aScheme.getAbout());
					xmlStreamWriter.flush();
					
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					((NoXmlDeclarationFileOutputStream)resultStream).setRemoveXmlDeclaration(true);
			        
					while (xmlr.hasNext()) 
			        {
			    	   try { // catch exception, and go out of while loop
			    		   while ( xmlr.hasNext()
			    		   			&& ! xmlr.isStartElement() )
			    		   { // read to element start 
			    			   xmlr.next();
			    		   }
			    		   
			    		   if(! xmlr.hasNext() )
							{ // end of stream reached
								break;
							}
			    		   
			    		   if ( ! chunking.equals(xmlr.getPrefix() + ":" + xmlr.getLocalName() ) )
			    		   { // element is not part of the schemes to chunk
			    			   xmlr.next();
			   					continue;
			    		   }
			    		        
						   StAXSource input = new StAXSource(xmlr);
						   XMLStreamWriter insideStreamWriter = outputFactory.createXMLStreamWriter(resultStream, "UTF-8");
						   xmlResult = new StAXResult(insideStreamWriter);
						   try {
							   transformer.transform(input, xmlResult);
							   insideStreamWriter.flush();
							   insideStreamWriter.close();
						   } catch (XMLStreamException ioe) {
							   log.error("" + aScheme.getAbout() + ioe );
							   continue;
						   } catch (TransformerException ioe) {
							   log.error("" + aScheme.getAbout() + ioe );
							   continue;
						   }
			    	   } // end while try
			    	   catch (Exception ioe)
			   		   { // for any error of this scheme, exit, and so proceed with a next scheme
			    		   log.error(aScheme.getAbout(), ioe);
			    		   break;
			   		   }
			   } // end while
		       } else { // then without chunks, just a plain transform
					StAXSource input = new StAXSource(xmlr);
					resultStream = new FileOutputStream(cacheFileName);
			        xmlStreamWriter = outputFactory.createXMLStreamWriter(resultStream, "UTF-8");
			        xmlResult = new StAXResult(xmlStreamWriter);
					transformer.transform(input, xmlResult);
		       }
		       
		        xmlStreamWriter.writeEndDocument();
				xmlStreamWriter.close();
				
				resultStream.close();
				cacheWritten = true;
			} catch (TransformerException e) {
				log.error("Transformer exception: " + e.toString() );
				e.printStackTrace();
			} catch (XMLStreamException e) {
				log.error("XMLStream exception: " + e.toString() );
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				log.error("File not found exception: " + e.toString() );
			} catch (IOException e) {
				log.error("IO exception: " + e.toString() );
				e.printStackTrace();
			} finally {
				try {
					if ( xmlStreamWriter != null )
					{
						xmlStreamWriter.close();
					}
				} catch (XMLStreamException ioe) {
					log.error("Cache file for write=" + cacheFileName, ioe);
				}
				RunCommand.closeAble(resultStream, "cache file for write=" + cacheFileName);
				if ( ! cacheWritten )
				{
					new File(cacheFileName).delete();
				}
			}
			        
			StreamSource source = null;
			try {
				fileReader = new FileReader(cacheFileName, StandardCharsets.UTF_8);
				source = new StreamSource(fileReader);
				        
					   try {
							xScheme = (ConceptScheme)u.unmarshal( source );
					   } catch ( JAXBException je ) {
						log.error("XML Parsing exception: " + je.toString() );
						xScheme = null;
						   je.printStackTrace();
					   }
	 				} catch ( IOException ioe) {
						log.error("Error reading " + cacheFileName, ioe );
					} finally {
   					RunCommand.closeAble(fileReader, "cached data read stream " + cacheFileName); // in all cases get possibly partial results out of handle 
				 }
	            } // end reload from cache
			       
			        if ( xScheme != null )
			        { // parsing has yielded some application-time available scheme
			        	loadNewScheme( aScheme, xScheme, reload );
					}
			}

		           	RunCommand.closeAble(dataInputStream, "data input stream " + dataInputLocation); // to always nullify the object
		       } // end have data
		
	} // end of load
		
		


	static void loadNewScheme(ConceptScheme aScheme, ConceptScheme xScheme, boolean reload) {
		if ( ! aScheme.getAbout().equals(xScheme.getAbout()) )
		       { // warn when the about within the XML differs
		   		SchemeFactory.log.warn("Loading XML scheme " + aScheme.getAbout() + ", within XML, about is different:" + xScheme.getAbout() );
		       }
		
		String schemeApplication = xScheme.getApplication();
		if ( schemeApplication != null
			&& schemeApplication.length() > 0 )
		{
			aScheme.setApplication( schemeApplication );
		}
		
		TermList titles = xScheme.getTitle();
		if ( titles != null
			&& titles.size() > 0 )
		{
			aScheme.setTitle( titles );
		}
		
		TermList descriptions = xScheme.getDescription();
		if ( descriptions != null
			&& descriptions.size() > 0 )
		{
			aScheme.setDescription( descriptions );
		}
		
		String namespace = xScheme.getNamespace();
		if ( namespace != null
			&& namespace.length() > 0 )
		{
			aScheme.setNamespace( namespace );
		}
		
		String uri = xScheme.getUri();
		if ( uri != null
			&& uri.length() > 0 )
		{
			aScheme.setUri( uri );
		}
		
		LinkedList<String> supraLangs = xScheme.getSupraLanguage();
		if ( supraLangs != null && supraLangs.size() > 0 )
		{
			SchemeFactory.log.debug( xScheme.getAbout() + " unmarshalled, supraLanguages=" + supraLangs );
			aScheme.setSupraLanguage( supraLangs );
		}
		
		UrlList urls = xScheme.getHelp();
		if ( urls != null
			&& urls.size() > 0 )
		{
			aScheme.setHelp( urls );
		}
		
		urls = xScheme.getIcon();
		if ( urls != null
			&& urls.size() > 0 )
		{
			aScheme.setIcon( urls );
		}
		
		urls = xScheme.getDisplay();
		if ( urls != null
			&& urls.size() > 0 )
		{
			aScheme.setDisplay( urls );
		}
		
		urls = xScheme.getCreate();
		if ( urls != null
			&& urls.size() > 0 )
		{
			aScheme.setCreate( urls );
		}
		
		String internalNote = xScheme.getInternalNote();
		if ( internalNote != null && internalNote.length() > 0 )
		{
			aScheme.setInternalNote( internalNote );
		}
		
		LinkedList<NotationScheme> notations = xScheme.getNotation();
		if ( notations != null)
		{
			for (NotationScheme aNotation: notations)
			{
				aNotation.setPrimary(aScheme); // even in unmarshelling, each concept is attached to its scheme
				
				SkosManager aManagerInstance = aScheme.getManagerInstance();
				aNotation.setManagerInstance(aManagerInstance );
				aScheme.putNotationScheme(aNotation); 
				aManagerInstance.putScheme(aNotation); 
			}
		}
		
		SchemeUsageList usages = xScheme.getUsage();
		if ( usages != null)
		{
			aScheme.setUsage(  usages ); // transient
		}
		
		if ( reload ) // need multiple matching tests on same list
		{
			aScheme.reloadConcept( xScheme.getConcept() );
		}
		else
		{
			aScheme.setConcept(xScheme.getConcept());
			
			if ( aScheme.getConcept() != null )
			{ // post processing with external repositories
				for ( Concept aConcept: aScheme.getConcept() )
				{ // fill with concept details
					aConcept.setUsage(aConcept.getUsage()); // in the absence of any external usage info, this will try to simulate one
				}	
			}
		}
	}
	
}
