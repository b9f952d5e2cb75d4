package be.ralvatix.skos.core;

import be.ralvatix.util.Util;

import java.util.HashSet;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * A few utilities that use SKOS constructs
 *
 */
public class SkosUtil {
	private final static Logger log=Logger.getLogger(SkosUtil.class);
	/**
	 * @param fullHandle a String with the structure schemeURI_localHandle
	 * @return the schemeURI derived from fullHandle.<br>
	 * For a handle like schemeID_* return the first part of the handle.
	 * The schemeURI may be an URI or anything else but can be used as an indication of the provenance of the handle
	 */
	public static String aboutScheme(String fullHandle) {
		if (fullHandle == null || fullHandle.isEmpty()) return null;
		int posSep = fullHandle.indexOf(SchemeInterface.separator);
		if (posSep < 0) {
			return null;
		} else if (posSep == 0) {
			return "suffixes";
		} else if ((posSep+1) == fullHandle.length()) {
			return "prefixes";
		}
		return fullHandle.substring(0, posSep);
	}

	/**
	 * @param conceptsAbout List of concept URIs
	 * @return HashSet<String> Set of Scheme from which the concept URI's are derived
	 */
	public static HashSet<String> aboutSchemes(LinkedList<String> conceptsAbout) {
		HashSet<String> result = new HashSet<String>();
		if (conceptsAbout == null) {return result;}
		if (conceptsAbout.isEmpty()) {return result;}
		for (String about : conceptsAbout) {
			String schemeAbout = aboutScheme(about);
			if (schemeAbout != null) {result.add(schemeAbout);}
		}
		return result;
	}
	/**
	 * @param conceptsAbout List of concept URIs as SKOS related Concept
	 * @return HashSet<String> Set of Scheme from which the URI's of the Concept related are derived
	 */
	public static HashSet<String> aboutSchemesRelations(LinkedList<LinkedConcept> conceptsAbout) {
		HashSet<String> result = new HashSet<String>();
		if (conceptsAbout == null) {return result;}
		if (conceptsAbout.isEmpty()) {return result;}
		for (LinkedConcept aRel: conceptsAbout) {
			String about = aRel.getAbout();
			String schemeAbout = aboutScheme(about);
			if (schemeAbout != null) {result.add(schemeAbout);}
		}
		return result;
	}

	/**
	 * @param toBeCleaned list that possibly contains null elements
	 * @return LinkedList<String>
	 */
	public static LinkedList<String> cleanList(LinkedList<String> toBeCleaned) {
		if (toBeCleaned == null) {return null;}
		LinkedList<String> result = new LinkedList<String>();
		for (String anEntry : toBeCleaned) {
			if (anEntry != null) {
				String cleanEntry = normalizeAbout(anEntry);
				if (cleanEntry.length() > 0) {
					result.add(cleanEntry);
				}
			}// else ignore
		}
		return result;
	}

	/**
	 * @param anAbout String
	 * @return String
	 */
	public static String normalizeAbout(String anAbout) {
		StringBuffer buf = new StringBuffer();
		boolean inWord = false;
		for (char curChar : anAbout.toCharArray()) {
			if (Character.isJavaIdentifierPart(curChar)) {
				buf.append(curChar);
				inWord = true;
			} else {
				if (inWord) {buf.append('_');inWord=false;}
			}
		}
		int l = buf.length()-1;
		if (l >= 0 && buf.charAt(l) == '_') {buf.setLength(l);}

		return buf.toString();
	}
	/** delete the prefixes and suffixes (words joined by '_') in a String
	 * @param aValue String
	 * @return String
	 */
	public static String noPrefixSuffix(String aValue){
		aValue = aValue.trim();
		int end=-1,begin=-1;
		int pos = aValue.indexOf(SchemeInterface.separator);
		while (pos >= 0) {
			if (pos == 0) {
				begin = pos+1;
				for (end = begin; end < aValue.length() && Character.isJavaIdentifierPart(aValue.charAt(end));end++) {
					;// scan to convert 1_9_2 to 9_2
				}
				aValue = aValue.substring(end).trim();
				pos = aValue.indexOf('_');
			} else if (pos+1 == aValue.length()) {// remove the separator at end and the suffix
				for (begin = pos-1; begin>= 0 && Character.isJavaIdentifierPart(aValue.charAt(begin));begin--) {
					;// scan to convert 1_9_2 to 9_2
				}
				aValue = aValue.substring(0, begin + 1);
				break;	
			} else if (Character.isJavaIdentifierPart(aValue.charAt(pos+1))) {
				if (Character.isJavaIdentifierPart(aValue.charAt(pos-1))) {// word in between to keep
					pos=aValue.indexOf('_', pos+2);
				} else {// remove the prefix and the following separator
					for (end = pos+2; end < aValue.length() && Character.isJavaIdentifierPart(aValue.charAt(end));end++) {
						;// scan to convert 1_9_2 to 9_2
					}
					aValue = aValue.substring(0, pos) + aValue.substring(end);
					// no need to start reading from 0
					pos=aValue.indexOf('_', pos+1);
				}
			} else { // 1_ remove the separator at end and the suffix
				for (begin = pos-2; begin>= 0 && Character.isJavaIdentifierPart(aValue.charAt(begin));begin--) {
					;// scan to convert 1_9_2 to 9_2
				}
				aValue = aValue.substring(0, begin + 1) + aValue.substring(pos + 1);
				// no need to start reading from 0
				pos=aValue.indexOf('_', begin+1);
			}
		}
		return Util.noDoubleSpace(aValue);
	}
}
