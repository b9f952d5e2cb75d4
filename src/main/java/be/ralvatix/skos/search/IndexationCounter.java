/*
 * Computes and caches per-application usage counts for SKOS concepts, then uses them to build HTML
 * autocomplete lists and option lists. Subclasses supply the actual counting per index and key,
 * the session locale, the default scheme for an index, and the scheme listing search types.
 * insureCounts(Concept) counts one concept lazily, insureCounts(ConceptScheme) counts all concepts
 * of a scheme, insureCounts() walks the schemes from smallest to largest, and disCounts drops
 * cached counts so they are counted again. application and skosManager must be set first; the
 * methods that start from skosManager return early when it is null.
 */
package be.ralvatix.skos.search;

import be.ralvatix.skos.core.Concept;
import be.ralvatix.skos.core.ConceptScheme;
import be.ralvatix.skos.core.Count;
import be.ralvatix.skos.core.NoScheme;
import be.ralvatix.skos.core.ReferringApplication;
import be.ralvatix.skos.core.SchemeInterface;
import be.ralvatix.skos.core.SchemeUsage;
import be.ralvatix.skos.core.SkosManager;
import be.ralvatix.skos.html.SkosHtmlManager;
import be.ralvatix.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public abstract  class IndexationCounter {
	private static final Logger log = Logger.getLogger(IndexationCounter.class);

	/**
	 * Key under which counts are stored in each concept and looked up in each scheme's usage; null
	 * until setApplication.
	 */
	String application = null;

	SkosManager skosManager= null;

	/**
	 * StringTokenizer treats every character of this string as a separator, so "a___b" gives "a"
	 * and "b", and "x_y" also splits into "x" and "y".
	 */
	public final static String MultiListDelimiter = "___";


	/**
	 * insureCounts passes null as indexName to ask for the total across all indexes.
	 */
	public abstract Count countUsage (String indexName, String key);

	public abstract Locale getSessionLocale( HttpServletRequest req);

	public abstract SchemeInterface getDefaultScheme(String indexName);

	public abstract String getSearchTypeScheme();
	
	/**
	 * Returns the cached counts when the concept already has them. Returns null, caching nothing,
	 * when the scheme has no usage for this application. Otherwise it counts each index and stores
	 * the result on the concept, so later calls return at once until disCounts removes it.
	 */
	public ReferringApplication insureCounts( Concept anEntry) {



		ReferringApplication applicationCounts= anEntry.getApplicationUsage(application);
		if (applicationCounts!=null ) {
			return applicationCounts;
		}
		ConceptScheme aScheme = anEntry.getInScheme();
		Collection<SchemeUsage> indexes= aScheme.getUsage().getApplicationUsage(application);
		log.debug("Usage of ("+application+")"+anEntry.getScheme_About()+"...");
		if (indexes == null || indexes.isEmpty()) { return applicationCounts; }


		String handle = anEntry.getScheme_About();

		applicationCounts = new ReferringApplication(application);
		int max = 0;

		for (SchemeUsage anIndex: indexes) {
			String indexName= anIndex.getRole();
			Count count = new Count();
			NoScheme anotherScheme = anIndex.getInScheme();
			// An index bound to another scheme is counted by the concept's notation in that
			// scheme; without a notation the fresh Count is neither filled nor added.
			if (anotherScheme != null && !anIndex.getInScheme().equals(aScheme)) {
				String aNotation = anEntry.getNotation(anotherScheme.getAbout());
				if (aNotation!=null && !aNotation.isEmpty()) {
					count = countUsage(indexName,aNotation);
					applicationCounts.addCount(count);
				} 
			} else {
				count = countUsage(indexName,handle);
				applicationCounts.addCount(count);
			}
			max = (count.getCount()>max)?count.getCount():max;
		}

		// Example: index counts 3 and 5 give max 5; a total of 9 adds a "default" count of 9,
		// while a total of 5 adds nothing.
		if (max>0) {
			Count total = countUsage(null,handle);
			if (total!=null  && total.getCount()>max) {
				applicationCounts.addCount("default", total.getCount(), total.getCategory(), total.isPure());
			}
			log.debug("Usage of ("+application+")"+anEntry.getScheme_About()
					+"="+ ((total==null)?"null":total));		
		}

		anEntry.putApplicationUsage(applicationCounts);
		return applicationCounts;
	}


	/**
	 * Unlike the single-concept version, this keeps per-index counts a concept already holds and
	 * calls countUsage only for missing ones. It also tracks the concept with the highest count
	 * for the log.
	 */
	public void insureCounts(ConceptScheme aScheme ) {
		Collection<SchemeUsage> indexes= aScheme.getUsage().getApplicationUsage(application);
		if (indexes == null || indexes.isEmpty()) { return ; }
		LinkedList<Concept> concepts = aScheme.getConcept();
		if (concepts == null  || concepts.isEmpty()) {return;}
		
		log.info(aScheme.getAbout()+" : COUNTING ALL USES for "+indexes.size()+
				" indexes x "+ concepts.size() +" concepts.");
		
		if (Level.DEBUG.equals(log.getEffectiveLevel())) 
			for (SchemeUsage anIndex: indexes) {
				log.debug("index="+anIndex.getRole());
		}
		
		int maxmax = 0;  Concept maxmaxEntry = null;
		for (Concept anEntry : concepts) { 
			String handle = anEntry.getScheme_About();
			ReferringApplication applicationCounts= anEntry.getApplicationUsage(application) ;
			// Concepts without counts get a new holder, which is stored on the concept at the end
			// of this iteration even when every count stays empty.
			if (applicationCounts == null) applicationCounts=new ReferringApplication(application);
			int max = 0;
			for (SchemeUsage anIndex: indexes) {
				String indexName = anIndex.getRole();
				Count count= applicationCounts.getCount(indexName);
				if (count == null) {
					NoScheme anotherScheme = anIndex.getInScheme();
					if (anotherScheme!=null && !anIndex.getInScheme().equals(aScheme)) {
						String aNotation = anEntry.getNotation(anotherScheme.getAbout());
						if (aNotation!=null && !aNotation.isEmpty()) {
							count = countUsage(indexName,aNotation);
						} 
					} else {
						count = countUsage(indexName, handle);
					}
				}
				// count stays null when the index needs a notation the concept lacks, and that
				// index is then skipped.
				if (count!=null) {
					max = (count.getCount()>max)?count.getCount():max;
					applicationCounts.addCount(count);
				}
			}
			if (max>0) {
				if (max>maxmax) { maxmax=max; maxmaxEntry=anEntry;}
				Count total = countUsage(null,handle);
				if (total.getCount()>max) {
					applicationCounts.addCount("default", total.getCount(), total.getCategory(), total.isPure());
				}
			}
			anEntry.putApplicationUsage(applicationCounts);
		}
		if (maxmax>0) {
			log.info("Max="+maxmaxEntry.getScheme_About()+" x "+maxmax);
		}
		log.info(aScheme.getAbout()+" : End counting all uses, total="+
			aScheme.applicationUsageTotal(application));
	}


	public void insureCounts() {
		if (skosManager==null) return;
		TreeMap<String, ConceptScheme> schemesBySize= new TreeMap<String, ConceptScheme>();
		for (ConceptScheme aScheme : skosManager.getConceptSchemes()) {
			// zero-padded size first, so that smaller schemes are counted first
			String sortKey="000000000"+aScheme.getSize();
			// Example: size 42 and about "geo" give "000000000042", cut to its last nine
			// characters "000000042", then "000000042geo"; two schemes with equal size and about
			// share a key, and the later one replaces the earlier.
			sortKey=sortKey.substring(sortKey.length()-9)+aScheme.getAbout();
			schemesBySize.put(sortKey, aScheme);
		}
		log.debug(schemesBySize);
		for ( Map.Entry<String, ConceptScheme> anEntry : schemesBySize.entrySet()) {			
			insureCounts(anEntry.getValue());
		}

	}

	/**
	 * Only concepts held in memory are visited; their ReferringApplication is removed, so that the
	 * next insureCounts counts them again.
	 */
	public void disCounts(ConceptScheme aScheme ) {
		log.debug("Erase counts of application "+application+" in scheme "+aScheme.getAbout());
		for (Concept anEntry : aScheme.getConceptInMemory() ) {
			ReferringApplication applicationCounts  = anEntry.getApplicationUsage(application)  ;
			if (applicationCounts != null) {
				anEntry.getUsage().remove(applicationCounts);
			}
		}
	}

	/**
	 * Clears this application's cached counts in every scheme the manager lists.
	 */
	public void disCounts( ) {
		if (skosManager==null) return;
		for (ConceptScheme aScheme : skosManager.getConceptSchemes()) {
			disCounts(aScheme);			
		}
	}



	/**
	 * Writes a UL list of matching concepts to the response, and every exit path closes the UL.
	 * The index parameter selects a SearchType whose getInput gives the minimum text length: -1
	 * ends with an empty list, -2 is treated as 1, and 0 matches everything. The text in current,
	 * with an optional leading ' ' or '!', chooses the match type.
	 */
	public void autoComplete(	HttpServletRequest req, HttpServletResponse res ) 
			throws IOException {
		if (skosManager==null) return;
		SchemeInterface anAuthorityList = null;

		res.setContentType("text/html; charset=UTF-8");
		PrintWriter out = res.getWriter();
		out.println("<UL>");

		SearchType aSearch = new SearchType();
		
		String anAbout = req.getParameter("index");
		aSearch.setAbout(anAbout);
		int anInputLength = aSearch.getInput();
		if (anInputLength==-1)  {
			out.println("</UL>");
			return ;
		}
		String listParam = req.getParameter("list");
		if (listParam!=null && listParam.length()>0)aSearch.setList(listParam);

		String current	= req.getParameter("current");
		log.debug("current="+current);
		if (current==null)  {
			out.println("</UL>");
			return ;
		}
		if (anInputLength==-2) anInputLength=1;

		// Any '*' in the text ends with an empty list.
		if (current.indexOf('*') >=0  )  {
			out.println("</UL>");
			return ;
		}
		LabelMatchType matchType= LabelMatchType.STARTS_WITH;

		if (anInputLength==0) {
			matchType= LabelMatchType.EVERYTHING;
		} else if (current.length()>0) {
			char c=current.charAt(0);

			if (c=='*') {
				if (current.length()==1)  {
					out.println("</UL>");
					return ;
				}
				current=current.substring(1);
				matchType= LabelMatchType.ANYWHERE;
			} else if (c==' ') {
				if (current.length()==1)  {
					out.println("</UL>");
					return ;
				}
				current=current.substring(1);
				matchType= LabelMatchType.INDEPENDANT_PIECES;
			} else if (c=='!') {
				if (current.length()==1)  {
					out.println("</UL>");
					return ;
				}
				current=current.substring(1);
				matchType= LabelMatchType.EXACT;
				// An exact match drops the minimum length, so "!a" is searched even when the index
				// asks for three characters.
				anInputLength=0;
			}
		}
		// Example: minimum length 3 and current "ab" give an empty list.
		if (current.length() < anInputLength) {
			out.println("</UL>");
			return ;
		}

		String compact= req.getParameter("compact");
		log.debug("compact="+compact);
		// "yes" or "on" in any case turns on compact mode, where each LI id is the concept's about
		// instead of the search result's about.
		boolean compactFlag = (compact!=null && (compact.equalsIgnoreCase("yes") || compact.equalsIgnoreCase("on")));

		String aList = aSearch.getList();
		String anIndex =aSearch.getIndex();
		ArrayList<SchemeInterface> listOfAuthorityLists = new ArrayList<SchemeInterface>();

		log.debug("list="+aList+",index="+anIndex);
		// A list parameter takes precedence over the index's default scheme. Schemes that cannot
		// be opened, or open as NoScheme, are logged and skipped.
		if (aList!=null && !aList.isEmpty()) {
			StringTokenizer st = new StringTokenizer(aList, MultiListDelimiter);

			while (st.hasMoreTokens()) {
				String oneList= st.nextToken().trim(); 
				if (oneList.length()>0) {
					anAuthorityList= skosManager.openScheme(oneList);
					if (anAuthorityList == null || anAuthorityList.getClass()==NoScheme.class)  {
						log.error("Scheme NOT loaded: "+application+"/"+anIndex);
					} else {
						listOfAuthorityLists.add(anAuthorityList);
					}
				}
			}
		} else {
			log.debug("index="+anIndex);
			if (anIndex==null ||  anIndex.isEmpty()) { out.println("</UL>");return;	}
			anAuthorityList= getDefaultScheme(anIndex);
			if (anAuthorityList == null || anAuthorityList.getClass()==NoScheme.class)  {
				log.error("Scheme NOT loaded: "+getApplication()+"/"+anIndex);
			} else {
				listOfAuthorityLists.add(anAuthorityList);
			}
		}

		if (listOfAuthorityLists.isEmpty()) {
			log.error("No available Schemes within: "+application+"/"+aList);
			out.println("</UL>");
			return ;
		}
		String mode = req.getParameter("mode");
		log.debug("mode="+mode);
		if (mode==null || mode.isEmpty()) {
			mode="search";
		}

		log.debug("AuthorityQueryServlet BEGIN, mode="+mode+
				",list="+aList+",index="+anIndex+",current="+current);

		String userLanguage = getSessionLocale(req).getLanguage();


		SkosHtmlManager skosHtmlManager = new SkosHtmlManager( req, userLanguage, skosManager, getApplication());

		for (SchemeInterface theAuthorityList : listOfAuthorityLists) {
			log.debug("Scheme "+theAuthorityList.getAbout()+"="+theAuthorityList.getClass().getName());
			Collection<SearchResult> matches = theAuthorityList.labelMatch(current,userLanguage,matchType);
			log.debug(matches.size()+" concepts: "+matches);
			if (matches.isEmpty()) continue;

			String icon=theAuthorityList.getIconAdapted(skosHtmlManager) ;
			icon=skosHtmlManager.toHtmlImage(icon, null, false);

			// In search mode a count of 0 hides the concept and a count of 1 shows it without a
			// number; in edit mode 0 shows without a number. Example: search mode, count 4 gives
			// "label (4)".
			int maxNoShow=1;
			if ("edit".equals(mode)) maxNoShow=0;
			for (SearchResult oneResult: matches) {
				Concept entry = skosManager.getScheme_Concept(oneResult.getAbout());
				if (entry!=null) {
					long count=0;
					// The first lookup of a concept may call countUsage for each index, so a broad
					// match can trigger many counts.
					ReferringApplication refCount = insureCounts(entry);
					// With an index the count is that index's own count; without one it is the
					// total over all indexes.
					if (anIndex!=null && !"".equals(anIndex)) {
						if (refCount!=null)  count = refCount.getCountCount( anIndex);
					} else {
						if (refCount!=null) count = refCount.getTotal();
					}
					if (count>=maxNoShow) {
						String toShow =Util.escapeHTMLEntities(oneResult.toFullOption()+
								((count==maxNoShow)?"":" ("+count+")"));
						out.println("<LI id=\""+(compactFlag?entry.getAbout():oneResult.getAbout())+"\">"+icon+toShow+"</LI>");
					}
				}
			}
		}
		out.println("</UL>");
	}

	/**
	 * Returns OPTION elements for the matching concepts, or an empty string when nothing can be
	 * searched. Unlike autoComplete, a lone '*' matches everything and there is no minimum length.
	 * currentConceptAbout must not be null. unusedIncluded keeps concepts whose count is zero or
	 * less.
	 */
	public String selectOptions (String anIndexCode,  String aSchemeAbout,
			String currentConceptAbout,
			String userLanguage,
			boolean unusedIncluded) {
		if (skosManager==null) return "";
		SchemeInterface anAuthorityList = null;
		StringBuffer out = new StringBuffer();

		SearchType aSearch = new SearchType();
		
		aSearch.setAbout(anIndexCode);
		
		if (aSchemeAbout!=null && aSchemeAbout.length()>0)	 aSearch.setList(aSchemeAbout);
		

		LabelMatchType matchType= LabelMatchType.STARTS_WITH;

		if (currentConceptAbout.length()==0) {
			matchType= LabelMatchType.EVERYTHING;
		}  else {
			char c=currentConceptAbout.charAt(0);

			if (c=='*') {
				if (currentConceptAbout.length()==1) {
					matchType= LabelMatchType.EVERYTHING;
				} else {
					currentConceptAbout=currentConceptAbout.substring(1);
					matchType= LabelMatchType.ANYWHERE;
				}
			} else if (c==' ') {
				if (currentConceptAbout.length()==1)  {
					return "";
				}
				currentConceptAbout=currentConceptAbout.substring(1);
				matchType= LabelMatchType.INDEPENDANT_PIECES;
			} else if (c=='!') {
				if (currentConceptAbout.length()==1)  {
					return "";
				}
				currentConceptAbout=currentConceptAbout.substring(1);
				matchType= LabelMatchType.EXACT;
			}
		}



		String aList = aSearch.getList();
		String anIndex =aSearch.getIndex();
		ArrayList<SchemeInterface> listOfAuthorityLists = new ArrayList<SchemeInterface>();

		log.debug("list="+aList+",index="+anIndex);
		if (aList!=null && !aList.isEmpty()) {
			StringTokenizer st = new StringTokenizer(aList, MultiListDelimiter);

			while (st.hasMoreTokens()) {
				String oneList= st.nextToken().trim();
				if (oneList.length()>0) {

					anAuthorityList= skosManager.openScheme(oneList);
					if (anAuthorityList == null || anAuthorityList.getClass()==NoScheme.class)  {
						log.error("Scheme NOT loaded: "+application+"/"+anIndex);
					} else {
						listOfAuthorityLists.add(anAuthorityList);
					}
				}
			}
		} else {
			log.debug("index="+anIndex);
			if (anIndex==null ||  anIndex.isEmpty()) {return "";	}
			anAuthorityList= getDefaultScheme(anIndex);
			if (anAuthorityList == null || anAuthorityList.getClass()==NoScheme.class)  {
				log.error("Scheme NOT loaded: "+getApplication()+"/"+anIndex);
			} else {
				listOfAuthorityLists.add(anAuthorityList);
			}
		}

		if (listOfAuthorityLists.isEmpty()) {
			log.error("No available Schemes within: "+application+"/"+aList);
			return "";
		}

		for (SchemeInterface theAuthorityList : listOfAuthorityLists) {
			log.debug("Scheme "+theAuthorityList.getAbout()+"="+theAuthorityList.getClass().getName());
			Collection<SearchResult> matches = theAuthorityList.labelMatch(currentConceptAbout,userLanguage,matchType);
			log.debug(matches.size()+" concepts: "+matches);
			if (matches.isEmpty()) continue;

			for (SearchResult oneResult: matches) {
				Concept entry = skosManager.getScheme_Concept(oneResult.getAbout());
				if (entry!=null) {
					long count=0;
					ReferringApplication refCount = insureCounts(entry);
					if (anIndex!=null && !"".equals(anIndex)) {
						if (refCount!=null)  count = refCount.getCountCount( anIndex);
					} else {
						if (refCount!=null) count = refCount.getTotal();
					}
					if (!unusedIncluded && count<=0) continue;
					// A count is shown only above 1, so counts 0 and 1 give the bare label and 7
					// gives "label (7)".
					String toShow =Util.escapeHTMLEntities(oneResult.toOption()+
							((count<=1)?"":" ("+count+")"));
					out.append("<OPTION value=\""+oneResult.getAbout()+"\">"+toShow+"</OPTION>");
				}
			}
		}
		return out.toString();
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setSkosManager(SkosManager skosManager) {
		this.skosManager = skosManager;
	}
	
	/**
	 * Builds one SearchType per concept of the scheme named by getSearchTypeScheme, in that
	 * scheme's concept order, with the label in the session language. Returns null without a
	 * manager, and an empty list when the scheme is missing or opens as NoScheme.
	 */
	public LinkedList<SearchType> getAvailableSearches(HttpServletRequest req){
		if (skosManager==null) return null;
		LinkedList<SearchType> result = new LinkedList<SearchType>();
		SchemeInterface aScheme = skosManager.openScheme(getSearchTypeScheme());
		String userLanguage = getSessionLocale(req).getLanguage();
		SkosHtmlManager skosHtmlManager = new SkosHtmlManager( req, userLanguage, skosManager, application);

		if (aScheme == null )  return result ;
		if (aScheme.getClass() == NoScheme.class)  return result ;

		Collection<Concept> concepts = aScheme.getConcept();
		for (Concept aConcept: concepts) {
			SearchType aSearch =new SearchType();
			aSearch.setLabel(aConcept.getPrefLabel(userLanguage));
			aSearch.setAbout(aConcept.getAbout());
			aSearch.setIcon(aConcept.getIconAdapted( skosHtmlManager));
			
			result.add(aSearch);
		}
		return result;
	}
}
