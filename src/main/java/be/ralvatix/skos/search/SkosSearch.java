package be.ralvatix.skos.search;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.core.NoScheme;
import be.ralvatix.skos.core.SchemeInterface;
import be.ralvatix.skos.html.SkosHtmlManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/** 
 *  
 *  helper for SkosSearch, enables search outside {@link SkosManager}
 * 
 *
 */
public class SkosSearch {

	final private static Logger log=Logger.getLogger(SkosSearch.class);

	/**
	 * methods analyzing a String, going through all available SKOS Schemes and returning the Concepts referenced within that String
	 * @param skosHtmlManager searched {@link SkosHtmlManager}
	 * @param schemes where to get the concepts from
	 * @param sentence the sentence being analyzed
	 * @return a list of search results
	 */
	public static ArrayList<SearchResult> analyzeSentence(SkosHtmlManager skosHtmlManager, List<SchemeInterface> schemes,String sentence){
		// A null manager or a null sentence returns null before any scheme is looked at.
		if (skosHtmlManager==null) {
			return null;
		}
		if (sentence == null) {
			return null;
		}
		List<SchemeInterface> listOfAuthorityLists=new ArrayList<SchemeInterface>();
		if (schemes == null || schemes.isEmpty()) {
			for(SchemeInterface aScheme:skosHtmlManager.getSkosManager().getConceptSchemes()) {
				// When no schemes are given, only schemes whose exact class is ConceptScheme (not
				// a subclass) and whose max depth is above 1 are analyzed. Other schemes are
				// skipped.
				if (aScheme.getClass()==ConceptScheme.class && ((ConceptScheme)aScheme).getMaxDepth() > 1) {
					listOfAuthorityLists.add(aScheme);
				}
			}
		}
		else {
			for(SchemeInterface aScheme:schemes) {
				if (aScheme==null) {
					continue;
				}
				// The class is compared exactly, so only NoScheme itself is dropped. A subclass of
				// NoScheme would still be searched.
				if (aScheme.getClass()==NoScheme.class) {
					continue;
				}
				listOfAuthorityLists.add(aScheme);
			}
		}
			
		// This returns null, not an empty list, when nothing is left to search. Callers must tell
		// this apart from an empty result.
		if (listOfAuthorityLists.size()<=0) {
			log.error("No available Schemes within "+skosHtmlManager.getSkosManager().getConfigDirectory());
			return null;
		}
		ArrayList<SearchResult> result=new ArrayList<SearchResult>();
		for(SchemeInterface theAuthorityList:listOfAuthorityLists) {
			log.debug("Scheme "+theAuthorityList.getAbout()+"="+theAuthorityList.getClass().getName());
			// Matches from each scheme are appended in scheme order. Nothing here removes
			// duplicates across schemes.
			Collection<SearchResult> matches = theAuthorityList.labelMatch(sentence,skosHtmlManager.getLanguage(),LabelMatchType.SINGULAR_SENTENCES);
			log.debug(matches.size()+" concepts: "+matches);
			if (matches.size()>0) {
				result.addAll(matches);
			}
		}
				
		return result;
	}

	/**
	 * search for a Sentence
	 * @param skosHtmlManager reference to {@link SkosHtmlManager}
	 * @param singleScheme Scheme being searched, null to search all 
	 * @param sentence what is being searched
	 * @return matching Concepts
	 */
	public static ArrayList<Concept> searchSentence(SkosHtmlManager skosHtmlManager, SchemeInterface singleScheme, String sentence) {
		// An empty array makes searchWithResults fall back to every scheme of the manager.
		SchemeInterface[] someSchemes= new SchemeInterface[0];
		if (singleScheme!=null) {
			someSchemes= new SchemeInterface[1];
			someSchemes[0]=singleScheme;
		}		
		return search(skosHtmlManager,someSchemes,sentence, LabelMatchType.SINGULAR_SENTENCES);		
	}

	/**
	 * search Concepts in a single scheme
	 * @param skosHtmlManager reference to {@link SkosHtmlManager}
	 * @param singleScheme the Scheme being searched
	 * @param current the String being searched
	 * @param startsWith does searched string start with or do we search whatever containing 
	 * @param byPieces will search string cut into pieces
	 * @return list of matching concepts
	 */
	public static ArrayList<Concept> search(SkosHtmlManager skosHtmlManager, SchemeInterface singleScheme, String current, boolean startsWith, boolean byPieces) {
		LabelMatchType  matchType=LabelMatchType.STARTS_WITH;
		if (! startsWith) {
			matchType=LabelMatchType.ANYWHERE;
		}
		// byPieces overrides startsWith: when byPieces is true, startsWith has no effect.
		if (byPieces) {
			matchType=LabelMatchType.INDEPENDANT_PIECES;
		}
		SchemeInterface[] someSchemes= new SchemeInterface[0];
		if (singleScheme!=null) {
			someSchemes= new SchemeInterface[1];
			someSchemes[0]=singleScheme;
		}		
		return search(skosHtmlManager,someSchemes,current,matchType);
	}

	/**
	 * search some concept of some schemes
	 * @param skosHtmlManager reference to {@link SkosHtmlManager}
	 * @param someSchemes Schemes being searched, null or empty to search all
	 * @param current the String being searched
	 * @param matchType how labels are matched
	 * @return matching Concepts
	 */
	public static ArrayList<Concept> search(SkosHtmlManager skosHtmlManager, SchemeInterface[] someSchemes,String current,LabelMatchType matchType) {
		ArrayList<SearchResult> searchResult =searchWithResults(skosHtmlManager,someSchemes, current, matchType);
		// A null result is passed on as null. An empty result list still goes through
		// getMatchingConcepts.
		if (searchResult==null) {
			return null;
		}
		return skosHtmlManager.getSkosManager().getMatchingConcepts(searchResult);		
	}
	/**
	 * search some concept of some schemes
	 * @param skosHtmlManager reference to {@link SkosHtmlManager}
	 * @param someSchemes Schemes being searched, null or empty to search all
	 * @param current the String being searched
	 * @param matchType how labels are matched
	 * @return matching search results
	 */
	public static ArrayList<SearchResult> searchWithResults(SkosHtmlManager skosHtmlManager, SchemeInterface[] someSchemes,String current,LabelMatchType matchType) {
		if (skosHtmlManager==null) {
			return null;
		}
		// A null manager or a null search string returns null, not an empty list.
		if (current==null) {
			return null;
		}
		log.debug("current="+current);
		List<SchemeInterface> listOfAuthorityLists=new ArrayList<SchemeInterface>();
		// Unlike analyzeSentence, this fallback takes every scheme of the manager with no class or
		// depth filter. NoScheme entries are removed only from an explicit array.
		if (someSchemes==null || someSchemes.length<=0) {
			for(SchemeInterface aScheme:skosHtmlManager.getSkosManager().getConceptSchemes()) {
				listOfAuthorityLists.add(aScheme);
			}
		}
		else {
			for(SchemeInterface aScheme:someSchemes) {
				if (aScheme==null) {
					continue;
				}
				if (aScheme.getClass()==NoScheme.class) {
					continue;
				}
				listOfAuthorityLists.add(aScheme);
			}
		}
			
		if (listOfAuthorityLists.size()<=0) {
			log.error("No available Schemes within "+skosHtmlManager.getSkosManager().getConfigDirectory());
			return null;
		}
		ArrayList<SearchResult> result=new ArrayList<SearchResult>();
		String toStore="";
		int i=0;
		for(SchemeInterface theAuthorityList:listOfAuthorityLists) {
			log.debug("Scheme "+theAuthorityList.getAbout()+"="+theAuthorityList.getClass().getName());
			ArrayList<SearchResult> matches = theAuthorityList.labelMatch(current,skosHtmlManager.getLanguage(),matchType);
			log.debug(matches.size()+" concepts: "+matches);
			if (matches.size()>0) {
				result.addAll(matches);
			}
		}
				
		log.debug(i+" concepts for "+current+", stored as:"+toStore);
				
		return result;
	}

}
