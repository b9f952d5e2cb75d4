package be.ralvatix.skos.search;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.SchemeInterface;
import be.ralvatix.skos.core.SkosManager;
import be.ralvatix.skos.core.Term;
import be.ralvatix.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class SearchUtil {
	   private static final Logger log = Logger.getLogger(SearchUtil.class);

	/**
	 * Look for the words of NAME as a consecutive sequence inside QUERY
	 * @param QUERY query words in capitals
	 * @param NAME  name to test in capitals
	 * @return true if all words of NAME appear in QUERY, in the same order and next to each other
	 */
	static boolean wordSentenceMatch(LinkedList<String> QUERY, LinkedList<String> NAME){
		String firstName=NAME.getFirst();
	   	if(firstName==null ||firstName.isEmpty()) return false;
		boolean good=false;
		
		int posQ=0;
		while(QUERY.size()-posQ>=NAME.size()){
			Iterator<String> q=QUERY.iterator();
			int curQ=0;
			while(q.hasNext()){
				String qw=q.next();
				if(qw.equals(firstName) && curQ>=posQ){
					good=true;
					curQ++;//so next iteration will be after this index
					break;
				}
				curQ++;
			}
			if(!good)return false;
			posQ=curQ;
			Iterator<String> n=NAME.iterator();
			String nw=n.next();//first one already matched
			while(q.hasNext() && n.hasNext()){
				String qw=q.next();
		    	nw=n.next();
		    	if(!qw.equals(nw)){
		    		good=false;break;
		    	}
			}
			//word should reach its end
		   	if( n.hasNext())good=false;  	
		   	if(good)return good;
		}
   	return good;
	}
	
	/** whether NAME starts with the words of QUERY
	 * 
	 * @param QUERY query words in capitals
	 * @param NAME name to test in capitals
	 * @param mustReachEnd if true, NAME may not have words left after those of QUERY
	 */
	static boolean wordMatch(LinkedList<String> QUERY, LinkedList<String> NAME,boolean mustReachEnd){
		Iterator<String> q=QUERY.iterator();
		Iterator<String> n=NAME.iterator();
		boolean good=true;
		while(q.hasNext() && n.hasNext()){
			String qw=q.next();
	    	String nw=n.next();
	    	if(!qw.equals(nw)){
	    		good=false;break;
	    	}
		}
		//word should reach its end?
		if(!good) return false;
		if (n.hasNext()&&mustReachEnd) return false;
   		return true;
	}
	
	
	/**
	 * look for given fragments inside the name to match, from left to right
	 * @param TOMATCH name to match
	 * @param starPATTERN pattern
	 */
	static boolean patternMatch(String TOMATCH, String[] starPATTERN, boolean mustReachEnd){
		int fromIndex=0;//starting index for next pattern
		int posPAT=0;
		for(int i=0;i<starPATTERN.length;i++){
			// with mustReachEnd, the last piece is looked for at the end, after the earlier pieces
			posPAT=(mustReachEnd && i==starPATTERN.length-1)?TOMATCH.lastIndexOf(starPATTERN[i]):TOMATCH.indexOf(starPATTERN[i],fromIndex);
			if(posPAT<fromIndex){//no match
				posPAT=-1;
				break;
			}
			fromIndex=posPAT+starPATTERN[i].length();
		}
		if(posPAT<0)return false;
		if(mustReachEnd && fromIndex<TOMATCH.length()) return false;
		return true;
	}
	
	/**
	 * look whether one of the labels of aConcept starts with the query word string
	 * @param PREFIX upper case string to find interpreted as a prefix    
	 * @param starPATTERN null if no joker, else joker in there to adjust the query size
	 * @param querySize length to find   
	 * @param userLanguage whether the preferred label should be given in that language
	 * @param aConcept the concept
	 */
	static SearchResult startsWithMatch( String PREFIX, String[] starPATTERN, int querySize, String userLanguage, Concept aConcept){		
		//Searching in preferred labels
		String prefName=aConcept.getPrefLabel(userLanguage);
	    if(prefName!=null  && prefName.length()>0){
	    	String ANAME=Util.noAccent(prefName.toUpperCase());
	    	if(ANAME.startsWith(PREFIX)){
	    		if(starPATTERN==null||patternMatch(ANAME.substring(PREFIX.length()), starPATTERN,false)){
	    			return new SearchResult(prefName,null,null,null,aConcept.getScheme_About(),((float)querySize)/prefName.length());
	    		}
	    	}
	    }
	    //Searching in all to get as many as we can
		for(Term name :aConcept.getLabel()){
    		String aName=name.getValue();
    		if( aName==null || aName.length()==0) continue;
    		String ANAME=Util.noAccent(aName.toUpperCase());
	    	if(! ANAME.startsWith(PREFIX)) continue;
	    	boolean goodTerm=starPATTERN==null;
	    	if(!goodTerm) goodTerm=patternMatch(ANAME.substring(PREFIX.length()),starPATTERN,false);
	    	if(goodTerm){
	    		return new SearchResult(prefName,aName,name.getLang(),null,aConcept.getScheme_About(),((float)querySize)/aName.length());
	    	}
    	}
    	return null;
	}
	
	/**
	 * look whether one of the labels of aConcept contains the string
	 * @param INFIX upper case string to find inside the label
	 * @param starPATTERN null if no joker, else patterns to find after INFIX
	 * @param querySize length to find
	 * @param userLanguage whether the preferred label should be given in that language
	 * @param aConcept the concept
	 */
	static SearchResult insideMatch( String INFIX, String[] starPATTERN, int querySize, String userLanguage, Concept aConcept){		
		//Searching in preferred labels
		String prefName=aConcept.getPrefLabel(userLanguage);
	    if(prefName!=null && prefName.length()>0){
	    	String ANAME=Util.noAccent(prefName.toUpperCase());
	    	int posINFIX=ANAME.indexOf(INFIX);
	    	if(posINFIX>=0){	    		
	    		if(starPATTERN==null||patternMatch(ANAME.substring(posINFIX+INFIX.length()), starPATTERN,false)){
	    			return new SearchResult(prefName,null,null,null,aConcept.getScheme_About(),((float)(starPATTERN==null?INFIX.length():querySize))/ANAME.length());
	    		}
	    	}
	    }
	    //Searching in all to get as many as we can
		for(Term name :aConcept.getLabel()){
    		String aName=name.getValue();
    		if( aName==null || aName.length()==0) continue;
    		String ANAME=Util.noAccent(aName.toUpperCase());    		
    		int posINFIX=ANAME.indexOf(INFIX);
	    	if(posINFIX<0) continue;
	    	boolean goodTerm=starPATTERN==null;
	    	if(!goodTerm) goodTerm=patternMatch(ANAME.substring(posINFIX+INFIX.length()),starPATTERN,false);
	    	if(goodTerm){
	    		return new SearchResult(prefName,aName,name.getLang(),null,aConcept.getScheme_About(),((float)(starPATTERN==null?INFIX.length():querySize))/ANAME.length());
	    	}
    	}
    	return null;
	}
	


	/**
	 * look whether one of the labels of aConcept contains the words WORDS in sequence
	 * @param WORDS sentence
	 * @param startNailed if true, the words must be at the start of the label
	 * @param endNailed if true, the words must be at the end of the label
	 * @param userLanguage the ui lang given in , "preferred"
	 * @param aConcept the concept
	 */
	
	static public SearchResult singularMatch( LinkedList<String> WORDS, boolean startNailed, boolean endNailed, String userLanguage, Concept aConcept){		
		//Searching in preferred label
		String prefName=aConcept.getPrefLabel(userLanguage);
	    if(prefName!=null  && prefName.length()>0){
	    	LinkedList<String> ANAME=Util.singularWordSplitter(Util.noAccent(prefName.toUpperCase()));
	    	if(ANAME.size()>=WORDS.size()){
	    		if(wordMatch(WORDS,ANAME,endNailed)){
	    			return new SearchResult(prefName,null,null,null,aConcept.getScheme_About(),((float)WORDS.size())/ANAME.size());
	    		}
	    		if(!startNailed){
	    			int fullLength=ANAME.size();
	    			ANAME.removeFirst();
	    			while(ANAME.size()>=WORDS.size()){
			    		if(wordMatch(WORDS,ANAME,endNailed))return new SearchResult(prefName,null,null,null,aConcept.getScheme_About(),((float)WORDS.size())/fullLength);
		    			ANAME.removeFirst();
		    		}
	    		}
	    	}
	    }
	    //Searching in all to get as many as we can
		for(Term name :aConcept.getLabel()){
    		String aName=name.getValue();
    		if( aName==null || aName.length()==0) continue;
	    	LinkedList<String> ANAME=Util.singularWordSplitter(Util.noAccent(aName.toUpperCase()));
	    	int fullLength=ANAME.size();
	    	boolean goodTerm=false;
	    	if(ANAME.size()<WORDS.size()) continue;
    		if(wordMatch(WORDS,ANAME,endNailed)){
    			goodTerm=true;
    		}
    		if(!goodTerm &&!startNailed){
    			ANAME.removeFirst();
    			while(ANAME.size()>=WORDS.size()){
		    		if(wordMatch(WORDS,ANAME,endNailed)){
		    			goodTerm=true;
		    			break;
		    		}
	    			ANAME.removeFirst();
	    		}
    		}
	    	if(goodTerm){
	    		return new SearchResult(prefName,aName,name.getLang(),null,aConcept.getScheme_About(),((float)WORDS.size())/fullLength);
	    	}
    	}
    	return null;
	}
	

	/**
	 * look whether all words of one of the labels of aConcept appear in sequence within the sentence WORDS
	 * @param WORDS sentence (assume upper form and singular)
	 * @param userLanguage the ui lang given in , "preferred"
	 * @param aConcept the concept
	 */
	
	static SearchResult singularSentenceMatch( LinkedList<String> WORDS, String userLanguage, Concept aConcept){		
		//Searching in preferred label
		//search in word form
		String prefName=aConcept.getPrefLabel(userLanguage);
	    if(prefName!=null && prefName.length()>0){
	    	LinkedList<String> ANAME=Util.singularWordSplitter(Util.noAccent(prefName.toUpperCase()));
    		if(ANAME.size()<=WORDS.size() && wordSentenceMatch(WORDS,ANAME)){
    			return new SearchResult(prefName,null,null,null,aConcept.getScheme_About(),((float)ANAME.size())/WORDS.size());
    		}
	    }
	    //Searching in all to get as many as we can
		for(Term name :aConcept.getLabel()){
    		String aName=name.getValue();
    		if( aName==null || aName.length()==0) continue;
	    	LinkedList<String> ANAME=Util.singularWordSplitter(Util.noAccent(aName.toUpperCase()));
	    	if(ANAME.size()>WORDS.size()) continue;
    		if(wordSentenceMatch(WORDS,ANAME)){
	    		return new SearchResult(prefName,aName,name.getLang(),null,aConcept.getScheme_About(),((float)ANAME.size())/WORDS.size());
	    	}
    	}
    	return null;
	}
	
	/**
	 * look whether one of the labels exactly matches the string
	 * @param LABEL upper case string to find, before the first joker
	 * @param starPATTERN null if no joker, else patterns to find after LABEL
	 * @param userLanguage whether the preferred label should be given in that language
	 * @param aConcept the concept
	 */
	static SearchResult exactLabelMatch( String LABEL, String[] starPATTERN, int querySize, String userLanguage, Concept aConcept){		
		//Searching in preferred labels
		String prefName=aConcept.getPrefLabel(userLanguage);
	    if(prefName!=null && prefName.length()>0){
	    	if(starPATTERN==null) {
	    		if(Util.noAccent(prefName.toUpperCase()).equalsIgnoreCase(LABEL)) return new SearchResult(prefName,null,null,null,aConcept.getScheme_About(),(((float)querySize)/prefName.length()));
    		}else {
    	    	String ANAME=Util.noAccent(prefName.toUpperCase());
    	    	if(ANAME.startsWith(LABEL) && patternMatch(ANAME.substring(LABEL.length()), starPATTERN,true)) return new SearchResult(prefName,null,null,null,aConcept.getScheme_About(),(((float)querySize)/prefName.length()));
    		}
	    }
	    //Searching in all to get as many as we can
		for(Term name :aConcept.getLabel()){
    		String aName=name.getValue();
    		if( aName==null || aName.length()==0) continue;
	    	boolean goodTerm=false;
	    	if(starPATTERN==null) {
	    		if(Util.noAccent(aName.toUpperCase()).equalsIgnoreCase(LABEL)) goodTerm=true;	    		
    		}else {
    	    	String ANAME=Util.noAccent(aName.toUpperCase());
    	    	if(ANAME.startsWith(LABEL)){
    	    		goodTerm=patternMatch(ANAME.substring(LABEL.length()), starPATTERN,true);	    		
    	    	}
    		}
	    	if(goodTerm){
	    		return new SearchResult(prefName,aName,name.getLang(),null,aConcept.getScheme_About(),(((float)querySize)/aName.length()));
	    	}
    	}
    	return null;
	}
	
	
	/**
	 * Give a list of representative labels and synonyms, sorted by the concepts' sort labels.
	 * If several type of matching, you will have to combine the results and sort them.
	 * @param skosManager the manager used to render scope notes and find matching concepts
	 * @param query the query string, where * is a joker
	 * @param userLanguage the language of the labels to give
	 * @param matchType the kind of matching
	 * @param concepts the concepts to search in
	 */
	public static ArrayList<SearchResult> labelMatch(SkosManager skosManager, String query, String userLanguage, LabelMatchType matchType, Collection<Concept> concepts) {
		if(query==null||concepts==null||concepts.size()==0)return  new ArrayList<SearchResult>();	
		if(matchType==LabelMatchType.INDEPENDANT_PIECES){
			StringTokenizer st =new StringTokenizer(query," ");
			ArrayList<SearchResult> matchResult=new ArrayList<SearchResult>();
			while(st.hasMoreTokens()){				
				String aQuery=st.nextToken();
				matchResult=labelMatch(skosManager, aQuery,userLanguage,LabelMatchType.ANYWHERE,concepts);
log.debug("Matches="+matchResult);				
				if(matchResult==null || matchResult.isEmpty()) return new ArrayList<SearchResult>();
				if(st.hasMoreTokens())concepts=skosManager.getMatchingConcepts(matchResult);
log.debug("Concepts="+concepts);				
			}
			return matchResult;
		}
		TreeMap<String,SearchResult> result=new TreeMap<String,SearchResult>();//sorted by the concepts' sort labels
		String QUERY="";
		String[] starPATTERN  = null;
		int querySize=1;
		boolean start_nailed=true;
		boolean end_nailed=true;
		
		if(matchType!=LabelMatchType.EVERYTHING) {
			QUERY=Util.noAccent(query.toUpperCase()).trim();
			while(QUERY.length()>0 && QUERY.charAt(0)=='*'){
				QUERY=QUERY.substring(1);
				start_nailed=false;
			}		
			while(QUERY.length()>0 && QUERY.charAt(QUERY.length()-1)=='*'){
				QUERY=QUERY.substring(0,QUERY.length()-1);
				end_nailed=false;
			}
			if(QUERY.isEmpty() && ((!start_nailed) || (!end_nailed))){
				matchType=LabelMatchType.EVERYTHING;
			}else{
				int posJoker=QUERY.indexOf('*');
				if (posJoker>=0) {		
					StringTokenizer st = new StringTokenizer(QUERY.substring(posJoker),"*");
					starPATTERN=new String[st.countTokens()];
					if(starPATTERN.length==0) starPATTERN=null;// only jokers
					int i=0;
					while(st.hasMoreTokens()){
						starPATTERN[i]=st.nextToken();
						querySize+=starPATTERN[i].length();
						i++;
					}
					QUERY=QUERY.substring(0,posJoker);
					querySize+=QUERY.length()-1;
				}
			}
		}
		if(matchType!=LabelMatchType.EVERYTHING && QUERY.isEmpty() && starPATTERN==null) return  new ArrayList<SearchResult>(result.values());
		LinkedList<String> WORDS=null;
		if(matchType==LabelMatchType.SINGULAR_WORDS||matchType==LabelMatchType.SINGULAR_SENTENCES){
			WORDS=Util.singularWordSplitter(QUERY);
			if(WORDS==null||WORDS.isEmpty()) return  new ArrayList<SearchResult>(result.values());
		}
		for(Concept aConcept :concepts){
			
			SearchResult currResult=null;
			switch(matchType){
			case EXACT:
				if(end_nailed){
					currResult =exactLabelMatch(QUERY,starPATTERN,querySize,userLanguage,aConcept);
				}else if(start_nailed){
					currResult =startsWithMatch(QUERY,starPATTERN,querySize,userLanguage,aConcept);
				}else{
					currResult =insideMatch(QUERY,starPATTERN,querySize,userLanguage,aConcept);
				}
				break;
			case STARTS_WITH:
				if(start_nailed){
					currResult =startsWithMatch(QUERY,starPATTERN,querySize,userLanguage,aConcept);
				}else{
					currResult =insideMatch(QUERY,starPATTERN,querySize,userLanguage,aConcept);
				}
				break;
			case ANYWHERE:
				currResult =insideMatch(QUERY,starPATTERN,querySize,userLanguage,aConcept);
				break;
			case EVERYTHING:
				currResult  = new SearchResult(aConcept.getPrefLabel(userLanguage),null,null,null,aConcept.getScheme_About(), 1);
				break;
			case SINGULAR_WORDS:				
				currResult =singularMatch(WORDS,start_nailed,end_nailed,userLanguage,aConcept);
				break;
			case SINGULAR_SENTENCES:				
				currResult =singularSentenceMatch(WORDS,userLanguage,aConcept);
				break;
			default:
				break;
			}
			if(currResult ==null) continue;
			//the scope note, rendered for the user language, becomes the note of the result
			String scopeNote=aConcept.getScopeNote(userLanguage);
			if(scopeNote!=null&&!scopeNote.isEmpty())currResult .setNote(skosManager.toStringScheme_Concept(scopeNote,userLanguage,aConcept.getInScheme(),true));
			result.put(aConcept.getSortLabel(userLanguage),currResult );
		}
		return  new ArrayList<SearchResult>(result.values());
	}

	
	
	/**
	 * Instead of working with keys this returns a list of concepts matches
	 */
	public static Concept[] exactMatch(Set<SchemeInterface> schemes, String value,
			String language) {
		value = value.trim();
	    if (value.length() == 0) {
	    	return new Concept[0];
	    }     

	    HashSet<Concept> concepts = new HashSet<Concept>();

	    for (SchemeInterface aScheme : schemes) {
	    	Collection<SearchResult> entries = aScheme.labelMatch(value, language, LabelMatchType.EXACT);
			for (SearchResult anEntry : entries) {
			    Concept aConcept = aScheme.findAbout_Concept(anEntry.getAbout());
			    if (aConcept!=null) concepts.add(aConcept);
			}
	    }

	    return concepts.toArray(new Concept[0]);
	}

}
