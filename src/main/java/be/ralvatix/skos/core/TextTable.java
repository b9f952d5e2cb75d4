/*
 * Reads a tab-delimited file named from a root name and a table name, taking its first line as
 * headers and each later line as a map from header to cleaned field value. The constructor opens
 * the file and reads the headers, readRow is then called until it returns null, and close releases
 * the reader. If the file cannot be opened, textFile stays null and readRow returns null at once.
 * The shared lineNumber lets missingField report where the last row was read.
 */
package be.ralvatix.skos.core;

import be.ralvatix.util.RunCommand;
import be.ralvatix.util.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Reads a tab-delimited text table whose first line holds the headers.
 */
public class TextTable implements Closeable {
	private static Logger log = Logger.getLogger(TextTable.class);
    final static char BYTE_ORDER_MARK='\ufeff';
	String textFileName="";
    FileReader textFile = null;
    BufferedReader textBuffer;
    String[] headers;
    int lineNumber = 0;

    /**
     * Strips one pair of enclosing quotes, turns doubled quotes into single ones, then trims, e.g.
     * "a ""b"" " in quotes becomes a "b".
     */
    private String cleanField(String field) {
    	String result = field;
    	if (result.length() >= 2 && result.charAt(0) == '"'
         		&& result.charAt(result.length()-1) == '"') {
        		result = result.substring(1, result.length()-1);
    	}
		result = Util.replaceAllNoRegExp(result, "\"\"", "\"");
     	return result.trim();
    }
    TextTable(ConceptScheme aScheme, String rootFileName, String tableName) {
 		try {
    		String aLine;
    		textFileName = rootFileName + "-"
    				+tableName+ ".txt";
    		// A missing file raises FileNotFoundException, an IOException, so textFile stays null
    		// and readRow returns null.
    		textFile = new FileReader(textFileName);
    		if (textFile == null) {
    			return;
    		}
    		textBuffer = new BufferedReader(textFile);
        	aLine = textBuffer.readLine();
    		if (aLine == null) {
            	log.debug("Headers line missing in "+textFileName);
        		return;
    		}
    		// A leading byte order mark would otherwise become part of the first header name.
    		if (aLine.length() >= 1 && aLine.charAt(0) == BYTE_ORDER_MARK) {
    			aLine = aLine.substring(1);
    		}
   			lineNumber++;
            headers = aLine.split("\t");
            for (int i=0; i < headers.length; i++) {
            	headers[i] = cleanField(headers[i]);
            }
            log.debug(rootFileName + "-"
    				+tableName+ ".txt"
    				+", headers="+aLine + " ("+headers.length+")");
		} catch (IOException e) {
			String message = "File "+rootFileName +"-"
    				+tableName+ ".txt"+" is not found.";
    		log.info(message);
		}
    }
     /**
      * Reports the field and the current line number both to the log and to the scheme's error
      * list.
      */
     void missingField(ConceptScheme aScheme, String field) {
		String message = aScheme.getAbout()+": \""+ field+"\" field is not in the tab-delimited file "
		+textFileName+", line no." + lineNumber;
		log.error(message);
		aScheme.getErrors().add(message);
	}
    HashMap<String, String> readRow() {
    	if (textFile == null) {
    		return null;
    	}
    	HashMap<String, String> row = null;
    	String[] fields;
    	try {
    		String line = textBuffer.readLine();
    		// Counted even when the read hits end of file.
    		lineNumber++;
    		while (line != null) {
    			fields = line.split("\t");
    			if (fields.length <= 0) {
    	    		line = textBuffer.readLine();
    	    		lineNumber++;
    	    		continue;
    			}
   				row = new HashMap<String, String>();
     			// Fields beyond the headers are ignored, and columns with an empty header are
     			// skipped. Because split drops trailing empty fields, short lines give maps
     			// without those keys.
     			for (int i=0; i<fields.length && i<headers.length; i++) {
     				if (headers[i].length() > 0) {
     					row.put(headers[i], cleanField(fields[i]));
     				}
     			}
    			return row;
    		}
		} catch (IOException e) {
		}
    	// Still null here only at end of file or after an IOException.
    	return row;
    }
	@Override
	public void close() {
		RunCommand.closeAble(textFile,"reading text table "+textFileName);
	}
}
