package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.skos.search.LabelMatchType;
import be.ralvatix.skos.search.SearchResult;
import be.ralvatix.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.log4j.Logger;

/**
 * A skos:ConceptScheme
 * 
 */
public class DynamicScheme extends ConceptScheme {

	private static final long serialVersionUID = 1L;
	private static Logger log = Logger.getLogger(DynamicScheme.class);

	/**
	 * Hash table load factor
	 */
	private static final float hashTableLoadFactor = 0.75f;

	/**
	 * This is the jocker character of SQL queries
	 */
	private static final char sqlJoker = '%';

	/**
	 * Number of concepts in the scheme
	 */
	protected int schemeSize = 0;

	/**
	 * Max size of scheme queries cache, in number of concepts
	 */
	protected int cacheSize = 0;

	/**
	 * cache of concepts - key is the value of field "about" Access order is
	 * configured
	 */
	private LinkedHashMap<String, Concept> entries = null;

	// SQL query to get all concepts

	private String allSQL = null;

	// SQL query to find a concept by its about

	private String findSQL = null;

	/**
	 * SQL query (if any) to get the labels of a concept
	 */
	private String namesSQL = null;
	private String notesSQL = null;
	private String aliassesSQL = null;
	private String synonymsSQL = null;
	/**
	 * Query to get all broader concepts
	 */
	private String parentsSQL = null;
	/**
	 * Query to get all narrower concepts
	 */
	private String childrenSQL = null;

	/**
	 * Query to get all broadMatch concepts
	 */
	private String broadMatchSQL = null;

	/**
	 * Query to get all narrowMatch concepts
	 */
	private String narrowMatchSQL = null;
	/**
	 * Query to get all related concepts
	 */
	private String relatedSQL = null;

	/**
	 * Query to get all relatedMatch concepts
	 */
	private String relatedMatchSQL = null;

	/**
	 * Query to get all exactMatch concepts
	 */
	private String exactMatchSQL = null;

	/**
	 * Query to get all closeMatch concepts
	 */
	private String closeMatchSQL = null;

	/**
	 * Query to find the concepts whose labels match a pattern
	 */
	private String matchSQL = null;

	/**
	 * Queries to get the notations of a concept. Key is the code of the
	 * notation scheme.
	 */
	private HashMap<String, String> indexSQL = null;

	/**
	 * Key is the name of the notation scheme for the belonging concept
	 */
	private HashMap<String, String> indexSearchSQL = null;

	/**
	 * SqlPool which owns the connection to SQL client
	 */
	private transient SqlPool poolContext = null;

	/**
	 * Usage of each concept of this scheme. Key is the concept code and
	 * returned object contains who used this concept. The cache is not
	 * pre-loaded and is filled by {@link #getConceptUsage(String)}.
	 */
	private ConcurrentHashMap<String, ReferringApplicationList> countCache = new ConcurrentHashMap<String, ReferringApplicationList>();

	/**
	 * Empty constructor Do not use unless JAXB!
	 * 
	 */
	public DynamicScheme() {
	}

	/**
	 * Builds a dynamic scheme.
	 * 
	 * @param skosManager
	 *            is the manager of the schemes
	 * @param code
	 *            is the handle that identifies this skos:ConceptScheme
	 */
	public DynamicScheme(SkosManager skosManager, String code) {
		super(skosManager, code);

	}

	/**
	 * Builds a dynamic scheme with a cache of a given size.
	 * 
	 * @param skosManager
	 *            is the manager of the schemes
	 * @param code
	 *            is the handle that identifies this skos:ConceptScheme
	 * @param aCacheSize
	 *            is the size of the cache
	 */
	public DynamicScheme(SkosManager skosManager, String code, int aCacheSize) {
		super(skosManager, code);
		this.setCacheSize(aCacheSize);
	}

	@Override
	@XmlTransient
	public boolean isDynamic() {
		return true;
	}

	@Override
	@XmlElement
	public UrlList getDisplay() {
		return super.getDisplay();
	}

	@Override
	@XmlElement
	public UrlList getCreate() {
		return creates;
	}

	@Override
	@XmlElement
	public String getInternalNote() {
		return super.getInternalNote();
	}

	@Override
	@XmlElement
	public UrlList getHelp() {
		return helps;
	}

	@Override
	@XmlElement
	public UrlList getIcon() {
		return super.getIcon();
	}

	@Override
	@XmlElement
	public TermList getTitle() {
		return super.getTitle();
	}

	@Override
	@XmlElement
	public TermList getDescription() {
		return super.getDescription();
	}

	@Override
	@XmlElement(name = "namespace")
	public String getNamespace() {
		return this.namespace;
	}

	@Override
	@XmlElement(name = "uri")
	public String getUri() {
		return this.uri;
	}

	/**
	 * Builds all SQL queries from main configuration's SQL queries
	 * 
	 * @param properties
	 *            is the configuration
	 * @param configFile
	 *            is the configuration file
	 * @param notationsDefinitions
	 * @param notationsSearchDefinitions
	 */
	protected void initSQL(Properties properties, String configFile,
			Map<String, String> notationsDefinitions,
			Map<String, String> notationsSearchDefinitions) {

		String dbPool = properties.getProperty("pool");

		Connection con = SqlPool.getSqlConnection(configFile, dbPool);
		this.poolContext = SqlPool.getSqlPool(dbPool);

		//
		// get all concepts
		//

		allSQL = poolContext.substitute(this, properties.getProperty("all"));
		if (allSQL != null && !allSQL.isEmpty())
			log.debug("all=" + allSQL);
		else
			log.error("all= is missing. SQL Select for all concepts is not defined");

		//
		// get about from name
		//

		findSQL = poolContext.substitute(this, properties.getProperty("about"));
		log.debug("about=" + findSQL);

		//
		// get names (labels in all possible languages)
		//

		namesSQL = poolContext.substitute(this, properties.getProperty("labels"));
		log.debug("labels=" + namesSQL);

		//
		// get notes (labels in all possible languages)
		//

		notesSQL = poolContext.substitute(this, properties.getProperty("notes"));
		log.debug("notes=" + notesSQL);

		//
		// get aliases
		//

		aliassesSQL = poolContext.substitute(this, properties.getProperty("aliasses"));
		log.debug("aliasses=" + aliassesSQL);
		//
		// get alternate labels (labels in all possible languages)
		//

		this.synonymsSQL = poolContext.substitute(this, properties.getProperty("alternates"));
		log.debug("alternates=" + synonymsSQL);

		//
		// get broader
		//

		this.parentsSQL = poolContext.substitute(this, properties.getProperty("broaders"));
		log.debug("broaders=" + parentsSQL);

		//
		// get narrower
		//

		this.childrenSQL = poolContext.substitute(this, properties.getProperty("narrowers"));
		log.debug("narrowers=" + childrenSQL);

		//
		// get related
		//

		this.relatedSQL = poolContext.substitute(this, properties.getProperty("related"));
		log.debug("related=" + relatedSQL);

		//
		// get broadMatches
		//

		this.broadMatchSQL = poolContext.substitute(this, properties.getProperty("broadmatches"));
		log.debug("broadmatches=" + broadMatchSQL);

		//
		// get narrowMatches
		//

		this.narrowMatchSQL = poolContext.substitute(this, properties.getProperty("narrowmatches"));
		log.debug("narrowmatches=" + narrowMatchSQL);

		//
		// get relatedMatches
		//

		this.relatedMatchSQL = poolContext.substitute(this, properties.getProperty("relatedmatches"));
		log.debug("relatedmatches=" + relatedMatchSQL);

		//
		// get exactMatches
		//

		this.exactMatchSQL = poolContext.substitute(this, properties.getProperty("exactmatches"));
		log.debug("exactmatches=" + exactMatchSQL);

		//
		// get closeMatches
		//

		this.closeMatchSQL = poolContext.substitute(this, properties.getProperty("closematches"));
		log.debug("closematches=" + closeMatchSQL);

		//
		// Get matches
		//

		this.matchSQL = poolContext.substitute(this, properties.getProperty("match"));

		// notation queries

		indexSQL = new HashMap<String, String>();
		indexSearchSQL = new HashMap<String, String>();
		for (Map.Entry<String, String> indexEntry : notationsDefinitions.entrySet()) {
			String someSQL = poolContext.substitute(this, indexEntry.getValue());
			if (someSQL != null) {
				log.debug(indexEntry.getKey() + '=' + someSQL);
				indexSQL.put(indexEntry.getKey(), someSQL);
			}

			someSQL = poolContext.substitute(this, notationsSearchDefinitions.get(indexEntry.getKey()));
			if (someSQL != null) {
				log.debug(indexEntry.getKey() + ".find=" + someSQL);
				indexSearchSQL.put(indexEntry.getKey(), someSQL);
			}
		}

		//
		// get the size
		//

		final String code = this.getAbout();
		String sizeSQL = poolContext.substitute(this, properties.getProperty("size"));

		Statement sizeStmt = null;
		ResultSet rs = null;

		try {
			if (sizeSQL != null) {
				log.debug("size=" + sizeSQL);
				sizeStmt = con.createStatement();
				rs = sizeStmt.executeQuery(sizeSQL);
				if (rs.next()) {
					int sizeScheme = rs.getInt("size");
					if (sizeScheme == 0) {
						String message = code
								+ ": "
								+ "size field is not returned or table is empty. SQL query for "
								+ "size=" + sizeSQL;
						log.error(message);
						this.getErrors().add(message);
					}
					this.setSize(sizeScheme);
					log.debug("Result size=" + sizeScheme);
				}
			}

		} catch (SQLException ex) {
			String message = code + ", SQL=" + sizeSQL + " : "
					+ ex.toString();
			log.error(message);
			this.getErrors().add(message);
		}

		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ex) {
				String message = code + ", " + "close result set for SQL="
						+ sizeSQL + " : " + ex.toString();
				log.error(message);
				this.getErrors().add(message);
			}
		}
		if (sizeStmt != null) {
			try {
				sizeStmt.close();
			} catch (SQLException ex) {
				String message = code + ", " + "close statement for SQL="
						+ sizeSQL + " : " + ex.toString();
				log.error(message);
				this.getErrors().add(message);
			}
		}

		// free connection
		SqlPool.freeConnection(con);
	}

	/**
	 * Scans any labels in result set and enters them to 'aConcept'
	 * 
	 * @param rs
	 *            is the reault set
	 * @param aConcept
	 *            is the concept to update
	 */
	private void readLabels(ResultSet rs, Concept aConcept) {
		String currLang = "";
		String currSource = null;
		Status currStatus = null;
		TermFormat currFormat = null;
		try {
			String aStatus = rs.getString("status");
			if (aStatus != null && aStatus.length() > 0)
				currStatus = Status.valueOf(aStatus);
		} catch (SQLException | IllegalArgumentException e) {
		}
		try {
			String aFormat = rs.getString("format");
			if (aFormat != null && aFormat.length() > 0)
				currFormat = TermFormat.valueOf(aFormat);
		} catch (SQLException | IllegalArgumentException e) {
		}

		String relQualifier = null;
		try {
			relQualifier = rs.getString("qual");
		} catch (SQLException e) {
		}

		try {
			String aHandle = rs.getString("broader");
			if (aHandle != null && aHandle.length() > 0)
				aConcept.putBroader(aHandle, currStatus, relQualifier);
		} catch (SQLException e) {
		}

		try {
			String aHandle = rs.getString("broadmatch");
			if (aHandle != null && aHandle.length() > 0)
				aConcept.putBroadMatch(aHandle, currStatus, relQualifier);
		} catch (SQLException e) {
		}

		try {
			String aLang = rs.getString("lang");
			if (aLang != null && aLang.length() > 0)
				currLang = aLang;
		} catch (SQLException e) {
		}
		try {
			currSource = rs.getString("source");
		} catch (SQLException e) {
		}

		try {
			String aName = rs.getString("label");
			if (aName != null && aName.length() > 0)
				aConcept.putPrefLabel(currLang, currFormat, aName, currSource,
						currStatus);
		} catch (SQLException e) {
		}

		try {
			String aNote = rs.getString("note");
			if (aNote != null && aNote.length() > 0)
				aConcept.putScopeNote(currLang, currFormat, aNote, currStatus);
		} catch (SQLException e) {
		}

		try {
			String anIcon = rs.getString("icon");
			if (anIcon != null && anIcon.length() > 0)
				aConcept.putIcon(currLang, anIcon);
		} catch (SQLException e) {
		}

		try {
			String anUrl = rs.getString("url");
			if (anUrl != null && anUrl.length() > 0)
				aConcept.putUrl(currLang, anUrl);
		} catch (SQLException e) {
		}
		// look for other labels
		for (Term nameLang : this.getTitle()) {
			try {
				TermFormat currLFormat = currFormat;
				Status currLStatus = currStatus;
				String currLSource = currSource;
				String aStatus = rs.getString("status-" + nameLang.getLang());
				if (aStatus != null && aStatus.length() > 0)
					currLStatus = Status.valueOf(aStatus);
				String aFormat = rs.getString("format-" + nameLang.getLang());
				if (aFormat != null && aFormat.length() > 0)
					currLFormat = TermFormat.valueOf(aFormat);
				String aSource = rs.getString("source-" + nameLang.getLang());
				if (aSource != null && aSource.length() > 0)
					currLSource = aSource;
				String aName = rs.getString("label-" + nameLang.getLang());
				if (aName != null && aName.length() > 0)
					aConcept.putPrefLabel(nameLang.getLang(), currLFormat,
							aName, currLSource, currLStatus);
				String aNote = rs.getString("note-" + nameLang.getLang());
				if (aNote != null && aNote.length() > 0)
					aConcept.putScopeNote(nameLang.getLang(), currLFormat,
							aNote, currLStatus);
				String anIcon = rs.getString("icon-" + nameLang.getLang());
				if (anIcon != null && anIcon.length() > 0)
					aConcept.putIcon(nameLang.getLang(), anIcon);
				String anUrl = rs.getString("url-" + nameLang.getLang());
				if (anUrl != null && anUrl.length() > 0)
					aConcept.putUrl(nameLang.getLang(), anUrl);
			} catch (SQLException | IllegalArgumentException e) {
			}
		} // end for
	}

	/**
	 * Gets one concept from SQL database for 'handle' through the find query
	 */
	private Concept readSQL(String handle) {

		Connection con = poolContext.getConnection();
		Concept aConcept = new Concept(this);

		String internalID = handle;
		String currCode = handle;
		SkosManager skosManager = getManagerInstance();

		if (findSQL != null && skosManager != null) {
			final String code = this.getAbout();
			try {
				PreparedStatement aStmt = SqlSource.prepareQueryDB(con,
						findSQL);
				ResultSet rs = SqlSource.queryDB(findSQL, aStmt, handle);
				if (rs != null) {
					boolean something = false;
					while (rs.next()) {
						something = true;
						currCode = SqlSource.getAbout(this, rs, "about", true);

						if (currCode == null || currCode.length() == 0) {

							String message = handle
									+ ": "
									+ "about field is not returned by SQL query to find a concept";
							log.error(message);
							this.getErrors().add(message);
						} else
							internalID = currCode;
						try {
							String currId = rs.getString("id");
							if (currId != null && currId.length() > 0)
								internalID = currId;
						} catch (SQLException e) {
						}
						readLabels(rs, aConcept);
						log.debug(code + ", read about=" + handle + ", id="
								+ internalID);
					} // end if there are some results
					if (!something)
						internalID = null;
					rs.close();
				} else
					internalID = null;
				if (aStmt != null) {
					try {
						aStmt.close();
					} catch (SQLException ex) {
						log.error(ex.toString()
								+ ", closing statement set, SQL=" + findSQL);
						Util.printStack(ex);
					}
				}
			} catch (Exception ex) {
				String message = code + ", about=" + handle + " : "
						+ ex.toString();
				log.error(message);
				this.getErrors().add(message);
				Util.printStack(ex);
				internalID = null;
			}
		} // end if findSQL
		if (internalID == null) {
			SqlPool.freeConnection(con);
			return null;
		}
		Concept newConcept = this.putConcept(currCode, aConcept);
		oneConceptSQL(con, newConcept, currCode, internalID);
		SqlPool.freeConnection(con);
		return newConcept;
	}

	/**
	 * Scans other relation from ResultSet rs
	 * 
	 * @param con
	 *            is the connection from where to read
	 * @param aConcept
	 *            is the concept currently being read from DB
	 * @param internalID
	 *            is the id of the concept as read from DB
	 * @param local
	 *            true if the column is prefixed with the local scheme (false if
	 *            it's about any other scheme)
	 * @param column
	 *            is the relation or match
	 * @param putMatch
	 *            putsBroadMatch or putRelated .. it's a ConceptMethod to invoke
	 *            for
	 */
	private void readRelations(Connection con, Concept aConcept,
			String internalID, String relSQL, boolean local, String column,
			Method putMatch) {

		final String code = this.getAbout();
		if (relSQL != null) {
			final String currSchemePrefix = code + '_';
			try {
				PreparedStatement aStmt = SqlSource
						.prepareQueryDB(con, relSQL);
				ResultSet rs = SqlSource.queryDB(relSQL, aStmt, internalID);
				if (rs != null) {
					while (rs.next()) {
						String currTarget = rs.getString(column);
						if (currTarget == null) {
							String message = code + ": " + column
									+ " field is not returned by SQL query";
							log.error(message);
							this.getErrors().add(message);
							break;
						} // end if
						if (local) {
							if (currTarget.startsWith(currSchemePrefix)) {
								currTarget = currTarget
										.substring(currSchemePrefix.length());
								if (currTarget.isEmpty())
									continue; // only the scheme prefix
							}
						} else if (currTarget.indexOf('_') < 0) {
							String message = aConcept.getScheme_About() + ": "
									+ column + " \"" + currTarget
									+ "\"is not prefixed with scheme code?";
							log.error(message);
							aConcept.addError(message);
							continue;
						} // end if else
						Status currStatus = null;
						try {
							String aStatus = rs.getString("status");
							if (aStatus != null && aStatus.length() > 0)
								currStatus = Status.valueOf(aStatus);
						} catch (SQLException | IllegalArgumentException e) {
						}
						String relQualifier = null;
						try {
							relQualifier = rs.getString("qual");
						} catch (SQLException e) {
						}

						try {
							putMatch.invoke(aConcept, currTarget, currStatus,
									relQualifier);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} // end try
					} // end while
					rs.close();
				}
				if (aStmt != null) {
					try {
						aStmt.close();
					} catch (SQLException ex) {
						log.error(ex.toString()
								+ ", closing statement set, SQL=" + matchSQL);
						Util.printStack(ex);
					}
				}
			} catch (SQLException ex) {
				String message = code + ", " + column + ": " + ex.toString();
				log.error(message);
				this.getErrors().add(message);
				Util.printStack(ex);
			}
		} // end if parentSQL defined
	}

	/**
	 * Reads the labels, notes, aliases, relations and notations of one concept
	 * from the SQL database
	 * 
	 * @param con
	 *            is the opened connection to DB
	 * @param aConcept
	 *            is the concept to enrich. It is currently being built
	 * @param currCode
	 *            is the local code of the concept in this scheme
	 * @param internalID
	 *            is the id of the concept in the DB
	 */
	private void oneConceptSQL(Connection con, Concept aConcept,
			String currCode, String internalID) {
		final String code = this.getAbout();
		// get names
		if (namesSQL != null) {
			try {
				PreparedStatement aStmt = SqlSource.prepareQueryDB(con,
						namesSQL);
				ResultSet rs = SqlSource.queryDB(namesSQL, aStmt, internalID);
				if (rs != null) {
					if (rs.next()) {
						readLabels(rs, aConcept);
					}
					log.debug(code + ", namesSQL=" + internalID + ":"
							+ aConcept.getPrefLabel(""));
					rs.close();
				}
				if (aStmt != null) {
					try {
						aStmt.close();
					} catch (SQLException ex) {
						log.error(ex.toString()
								+ ", closing statement set, SQL=" + matchSQL);
						Util.printStack(ex);
					}
				}
			} catch (Exception ex) {
				String message = code + ", namesSQL=" + internalID + " : "
						+ ex.toString();
				log.error(message);
				this.getErrors().add(message);
				Util.printStack(ex);
			}
		}
		// get notes
		if (notesSQL != null) {
			try {
				PreparedStatement aStmt = SqlSource.prepareQueryDB(con,
						notesSQL);
				ResultSet rs = SqlSource.queryDB(notesSQL, aStmt, internalID);
				if (rs != null) {
					if (rs.next()) {
						Status currStatus = null;
						try {
							String aStatus = rs.getString("status");
							if (aStatus != null && aStatus.length() > 0)
								currStatus = Status.valueOf(aStatus);
						} catch (SQLException | IllegalArgumentException e) {
						}
						TermFormat currFormat = null;
						try {
							String aFormat = rs.getString("format");
							if (aFormat != null && aFormat.length() > 0)
								currFormat = TermFormat.valueOf(aFormat);
						} catch (SQLException | IllegalArgumentException e) {
						}
						String currLang = "";
						try {
							String aLang = rs.getString("lang");
							if (aLang != null && aLang.length() > 0)
								currLang = aLang;
						} catch (SQLException e) {
						}
						try {
							String aNote = rs.getString("note");
							if (aNote != null && aNote.length() > 0)
								aConcept.putScopeNote(currLang, currFormat,
										aNote, currStatus);
						} catch (SQLException e) {
						}
						// look for other notes
						for (Term nameLang : this.getTitle()) {
							Status currLStatus = currStatus;
							try {
								String aStatus = rs.getString("status-"
										+ nameLang.getLang());
								if (aStatus != null && aStatus.length() > 0)
									currLStatus = Status.valueOf(aStatus);
							} catch (SQLException | IllegalArgumentException e) {
							}
							TermFormat currLFormat = currFormat;
							try {
								String aFormat = rs.getString("format-"
										+ nameLang.getLang());
								if (aFormat != null && aFormat.length() > 0)
									currLFormat = TermFormat.valueOf(aFormat);
							} catch (SQLException | IllegalArgumentException e) {
							}
							try {
								String aNote = rs.getString("note-"
										+ nameLang.getLang());
								if (aNote != null && aNote.length() > 0)
									aConcept.putScopeNote(nameLang.getLang(),
											currLFormat, aNote, currLStatus);
							} catch (SQLException e) {
							}
						} // end for
					}
					log.debug(code + ", notesSQL=" + internalID + ":"
							+ aConcept.getPrefLabel(""));
					rs.close();
				}
				if (aStmt != null) {
					try {
						aStmt.close();
					} catch (SQLException ex) {
						log.error(ex.toString()
								+ ", closing statement set, SQL=" + matchSQL);
						Util.printStack(ex);
					}
				}
			} catch (Exception ex) {
				String message = code + ", notesSQL=" + internalID + " : "
						+ ex.toString();
				log.error(message);
				this.getErrors().add(message);
				Util.printStack(ex);
			}
		} // end if notesSQL!=null
		// get aliasses
		if (aliassesSQL != null) {
			try {
				PreparedStatement aStmt = SqlSource.prepareQueryDB(con,
						aliassesSQL);
				ResultSet rs = SqlSource
						.queryDB(aliassesSQL, aStmt, internalID);
				if (rs != null) {
					while (rs.next()) {
						Status currStatus = null;
						try {
							String aStatus = rs.getString("status");
							if (aStatus != null && aStatus.length() > 0)
								currStatus = Status.valueOf(aStatus);
						} catch (SQLException | IllegalArgumentException e) {
						}
						String currOrigin = rs.getString("alias");
						if (currOrigin == null || currOrigin.length() == 0) {
							String message = code
									+ ": "
									+ "alias field is not returned by SQL query for aliasses";
							log.error(message);
							this.getErrors().add(message);
							break;
						}
						if (currOrigin.startsWith(code + '_'))
							currOrigin = currOrigin.substring(code.length() + 1);
						putAlias(currOrigin, currCode); // put this alias in the
														// scheme
						aConcept.putAlias(currOrigin, currStatus);
					} // end while
					rs.close();
				} // end if rs!=null

				if (aStmt != null) {
					try {
						aStmt.close();
					} catch (SQLException ex) {
						log.error(ex.toString()
								+ ", closing statement set, SQL="
								+ matchSQL);
						Util.printStack(ex);
					}
				}
			} catch (Exception ex) {
				String message = code + ", aliassesSQL=" + internalID + " : "
						+ ex.toString();
				log.error(message);
				this.getErrors().add(message);
				Util.printStack(ex);
			}
		} // end if aliassesSQL isnt null
		// get alternate labels (labels in all
		// possible languages)
		if (synonymsSQL != null) {
			try {
				PreparedStatement aStmt = SqlSource.prepareQueryDB(con,
						synonymsSQL);
				ResultSet rs = SqlSource
						.queryDB(synonymsSQL, aStmt, internalID);
				if (rs != null) {
					while (rs.next()) {
						Status currStatus = null;
						try {
							String aStatus = rs.getString("status");
							if (aStatus != null && aStatus.length() > 0)
								currStatus = Status.valueOf(aStatus);
						} catch (SQLException | IllegalArgumentException e) {
						}
						TermFormat currFormat = null;
						try {
							String aFormat = rs.getString("format");
							if (aFormat != null && aFormat.length() > 0)
								currFormat = TermFormat.valueOf(aFormat);
						} catch (SQLException | IllegalArgumentException e) {
						}
						String currLanguage = "";
						try {
							currLanguage = rs.getString("lang");
							if (currLanguage == null
									|| currLanguage.length() == 0)
								currLanguage = "";
						} catch (SQLException e) {
						}
						String currSource = null;
						try {
							currSource = rs.getString("source");
						} catch (SQLException e) {
						}
						String currSynonym = rs.getString("alternate");
						if (currSynonym == null) {
							String message = code
									+ ": "
									+ "alternate field is not returned by SQL query for alternate labels";
							log.error(message);
							this.getErrors().add(message);
							break;

						}
						if (currSynonym.length() > 0)
							aConcept.putAltLabel(currLanguage, currFormat,
									currSynonym, currSource, currStatus);
					} // end while
					rs.close();
				} // end if rs!=null

				if (aStmt != null) {
					try {
						aStmt.close();
					} catch (SQLException ex) {
						log.error(ex.toString()
								+ ", closing statement set, SQL="
								+ matchSQL);
						Util.printStack(ex);
					}
				}
			} catch (Exception ex) {
				String message = code + ", synonymsSQL=" + internalID + " : "
						+ ex.toString();
				log.error(message);
				this.getErrors().add(message);
				Util.printStack(ex);
			}
		} // end if synonymsSQL isnt null
			// get broader
		try {
			this.readRelations(con, aConcept, internalID, parentsSQL, true,
					"broader", Concept.class.getMethod("putBroader",
							String.class, Status.class, String.class));
		} catch (NoSuchMethodException NSM) {
			log.error("broader: unknown relation");
		}
		// get narrower
		try {
			this.readRelations(con, aConcept, internalID, childrenSQL, true,
					"narrower", Concept.class.getMethod("putNarrower",
							String.class, Status.class, String.class));
		} catch (NoSuchMethodException NSM) {
			log.error("broader: unknown relation");
		}
		// get related
		try {
			this.readRelations(con, aConcept, internalID, relatedSQL, true,
					"related", Concept.class.getMethod("putRelated",
							String.class, Status.class, String.class));
		} catch (NoSuchMethodException NSM) {
			log.error("related: unknown relation");
		}
		// get broadMatch
		try {
			this.readRelations(con, aConcept, internalID, broadMatchSQL, false,
					"broadmatch", Concept.class.getMethod("putBroadMatch",
							String.class, Status.class, String.class));
		} catch (NoSuchMethodException NSM) {
			log.error("broadmatch: unknown relation");
		}
		// get narrowMatch
		try {
			this.readRelations(con, aConcept, internalID, narrowMatchSQL, false,
					"narrowmatch", Concept.class.getMethod("putNarrowMatch",
							String.class, Status.class, String.class));
		} catch (NoSuchMethodException NSM) {
			log.error("broadmatch: unknown relation");
		}
		// get relatedMatch
		try {
			this.readRelations(con, aConcept, internalID, relatedMatchSQL, false,
					"relatedmatch", Concept.class.getMethod("putRelatedMatch",
							String.class, Status.class, String.class));
		} catch (NoSuchMethodException NSM) {
			log.error("relatedmatch: unknown relation");
		}
		// get exactMatch
		try {
			this.readRelations(con, aConcept, internalID, exactMatchSQL, false,
					"exactmatch", Concept.class.getMethod("putExactMatch",
							String.class, Status.class, String.class));
		} catch (NoSuchMethodException NSM) {
			log.error("exactmatch: unknown relation");
		}
		// get closeMatch
		try {
			this.readRelations(con, aConcept, internalID, closeMatchSQL, false,
					"closematch", Concept.class.getMethod("putCloseMatch",
							String.class, Status.class, String.class));
		} catch (NoSuchMethodException NSM) {
			log.error("closematch: unknown relation");
		}

		// get notation indexes SQL query can return more than one notation here
		if (indexSQL.size() > 0) {
			for (String indexCode : indexSQL.keySet()) {
				try {
					String sqlQuery = indexSQL.get(indexCode);
					PreparedStatement aStmt = SqlSource.prepareQueryDB(con,
							sqlQuery);
					ResultSet rs = SqlSource.queryDB(sqlQuery, aStmt, internalID);
					if (rs != null) {
						while (rs.next()) {
							String currIndex = rs.getString("notation");
							if (currIndex == null) {
								String message = code
										+ ": "
										+ "notation field is not returned by SQL query for notation "
										+ indexCode;
								log.error(message);
								this.getErrors().add(message);
								break;
							}
							// if the result set is made by combining CURRENT
							// database with WORLD database it can prefix all
							// codes with prefix
							if (currIndex.startsWith(code + '_'))
								currIndex = currIndex.substring(code.length() + 1);
							// currIndex may have 0 length
							if (currIndex.length() > 0) {
								aConcept.putNotation(indexCode, currIndex);
							}

						}
						rs.close();
					} // end if rs is not null

					if (aStmt != null) {
						try {
							aStmt.close();
						} catch (SQLException ex) {
							log.error(ex.toString()
									+ ", closing statement set, SQL="
									+ matchSQL);
							Util.printStack(ex);
						}
					}
				} // end try
				catch (Exception ex) {
					String message = code + ", indexSQL=" + indexCode + ": "
							+ ex.toString();
					log.error(message);
					this.getErrors().add(message);
					Util.printStack(ex);
				}
			} // end for notation index
		} // end if indexSQL>0
	}

	/**
	 * Gets all concept from SQL database from scheme
	 */
	private LinkedList<Concept> allConceptsSQL() {

		Connection con = poolContext.getConnection();
		SkosManager skosManager = this.getManagerInstance();

		LinkedList<Concept> result = null;
		if (allSQL != null && skosManager != null) {
			final String code = this.getAbout();
			try {
				PreparedStatement aStmt = SqlSource.prepareQueryDB(con, allSQL);
				ResultSet rs = SqlSource.queryDB(allSQL, aStmt, "");
				if (rs != null) {
					result = new LinkedList<Concept>();
					while (rs.next()) {
						String currCode = SqlSource.getAbout(this, rs, "about",
								true);
						String internalID = null;
						if (currCode == null || currCode.length() == 0) {

							String message = "about field is not returned by the SQL query to get all concepts";
							log.error(message);
							this.getErrors().add(message);
						} else
							internalID = currCode;

						try {
							String currId = rs.getString("id");
							if (currId != null && currId.length() > 0)
								internalID = currId;
						} catch (SQLException e) {
						}
						Concept aConcept = new Concept(this);
						aConcept.setAbout(currCode);
						result.add(aConcept);
						readLabels(rs, aConcept);
						log.debug("get all Scheme=" + code + ", read about="
								+ currCode + ", id=" + internalID);
						this.oneConceptSQL(con, aConcept, currCode, internalID);
					} // end loop concept

					rs.close();
				} // end if rs!=null

				if (aStmt != null) {
					try {
						aStmt.close();
					} catch (SQLException ex) {
						log.error(ex.toString()
								+ ", closing statement set, SQL=" + allSQL);
						Util.printStack(ex);
					}
				}
			} catch (Exception ex) {
				String message = "get all Scheme=" + code + " : " + ex.toString();
				log.error(message);
				this.getErrors().add(message);
				Util.printStack(ex);
			}
		} // end if allSQL!=null

		SqlPool.freeConnection(con);
		return result;
	}

	@Override
	public synchronized Concept getConcept(String handle) {
		if (handle == null)
			return null;
		handle = SkosUtil.normalizeAbout(handle);
		if (handle.length() == 0)
			return null;
		synchronized (this) {
			if (entries.containsKey(handle)) {
				return entries.get(handle);
			} else if (aliasses.containsKey(handle)) {
				return entries.get(aliasses.get(handle));
			}
			return readSQL(handle);
		}
	}

	/**
	 * Finds concepts from this scheme which labels match 'prefix' through the
	 * match SQL query.
	 * 
	 * @param prefix
	 *            is the word we're looking for
	 * @param userLanguage
	 *            is the language of the label to be chosen in priority
	 * @param matchType
	 *            EXACT (same words in same order), STARTS with, ANYWHERE,
	 *            INDEPENDANT_PIECES (independant words in the sentence) or
	 *            EVERYTHING
	 * @return the matching results sorted by label
	 */
	@Override
	public ArrayList<SearchResult> labelMatch(String prefix,
                                              String userLanguage, LabelMatchType matchType) {
		log.debug("DynamicMatch=" + prefix + ", " + userLanguage);
		final String code = this.getAbout();
		if (prefix == null || prefix.length() == 0)
			return new ArrayList<SearchResult>();
		if (matchType == LabelMatchType.INDEPENDANT_PIECES) {
			StringTokenizer st = new StringTokenizer(prefix, " ");
			ArrayList<SearchResult> matchResult = new ArrayList<SearchResult>();
			ArrayList<SearchResult> prevMatchResult = null;
			while (st.hasMoreTokens()) {
				String aPrefix = st.nextToken();
				matchResult = labelMatch(aPrefix, userLanguage,
						LabelMatchType.ANYWHERE);
				log.debug("Matches=" + matchResult);
				if (matchResult == null || matchResult.isEmpty())
					return new ArrayList<SearchResult>();
				if (prevMatchResult == null) {
					prevMatchResult = matchResult;
				} else
					prevMatchResult.retainAll(matchResult);
			} // end while more tokens
			return prevMatchResult;
		} // end if INDEPENDANT_PIECES
		String prefixQuery = "";
		prefix = Util.replaceAllNoRegExp(prefix, "*", "%");

		switch (matchType) {
		case EXACT:
			prefixQuery = prefix;
			break;
		case STARTS_WITH:
			prefixQuery = prefix + sqlJoker; // 'sqlJoker' matches any
												// combination of characters
			break;
		case ANYWHERE:
			prefixQuery = sqlJoker + prefix + sqlJoker;
			break;
		case EVERYTHING:
			prefixQuery = "" + sqlJoker;
			break;
		case SINGULAR_WORDS: {
			LinkedList<String> words = Util.singularWordSplitter(prefix);
			if (words != null && !words.isEmpty()) {
				prefixQuery = null;
				for (String word : words) {
					prefixQuery = (prefixQuery == null ? "" : prefixQuery + ' ')
							+ word + sqlJoker;
				}
			} else
				return new ArrayList<SearchResult>();
		}
			break;
		case SINGULAR_SENTENCES: {
			LinkedList<String> words = Util.singularWordSplitter(prefix);
			if (words != null && !words.isEmpty()) {
				prefixQuery = null;
				for (String word : words) {
					prefixQuery = (prefixQuery == null ? "" : prefixQuery + ' ')
							+ word + sqlJoker;
				}
			} else
				return new ArrayList<SearchResult>();
		}
			break;
		default:
			break;
		} // end switch

		Connection con = null;
		try {
			TreeMap<String, SearchResult> result = new TreeMap<String, SearchResult>();
			con = poolContext.getConnection();
			PreparedStatement aStmt = SqlSource.prepareQueryDB(con, matchSQL);
			ResultSet rs = SqlSource.queryDB(matchSQL, aStmt, prefixQuery);
			if (rs != null) {
				while (rs.next()) {
					String currCode = SqlSource.getAbout(this, rs, "about",
							true);
					if (currCode == null || currCode.length() == 0) {
						String message = code
								+ ": "
								+ "about field is not returned by SQL query for label match";
						log.error(message);
						this.getErrors().add(message);
					} else {
						if (currCode.startsWith(code + '_'))
							currCode = currCode.substring(code.length() + 1);
						String currMatch = "";
						try {
							currMatch = rs.getString("match");
							if (currMatch == null)
								currMatch = "";
						} catch (SQLException e) {
						}
						String currLanguage = "";
						try {
							currLanguage = rs.getString("lang");
							if (currLanguage == null)
								currLanguage = "";
						} catch (SQLException e) {
						}

						// prefer shorter strings (usually prefLabels are the
						// shorter)
						String currKey = currCode;
						SearchResult toStore = new SearchResult(null, currMatch,
								currLanguage, null, getAbout_About(currCode),
								1f);
						SearchResult currEntry = result.get(currKey);
						// entry does not already exist or the new match is
						// shorter than the stored one
						if (currEntry == null)
							result.put(currKey, toStore);
						else if (currEntry.getSynonym().length() > toStore
								.getSynonym().length()) {
							result.put(currKey, toStore);
						}
					} // end if currCode is not null or "about" returned by SQL
						// query
				}// end while
				rs.close();
				if (aStmt != null) {
					try {
						aStmt.close();
					} catch (SQLException ex) {
						log.error(ex.toString()
								+ ", closing statement set, SQL=" + matchSQL);
						Util.printStack(ex);
					}
				}
			} // end if query is not null
			// build labels in this scheme
			con = SqlPool.freeConnection(con);
			TreeMap<String, SearchResult> bySortLabel = new TreeMap<String, SearchResult>();
			for (Map.Entry<String, SearchResult> resultEntry : result.entrySet()) {
				Concept aConcept = this.getConcept(resultEntry.getKey());
				if (aConcept != null) {
					String aLabel = aConcept.getPrefLabel(userLanguage);
					if (aLabel != null) {
						SearchResult currEntry = resultEntry.getValue();
						currEntry.setLabel(aLabel);
						if (aLabel.equalsIgnoreCase(currEntry.getSynonym())) // do
																				// not
																				// display
																				// pref
																				// label
																				// as
																				// being
																				// also
																				// altlabel
							currEntry.setSynonym(null);
						String scopeNote = aConcept.getScopeNote(userLanguage);
						if (scopeNote != null && !scopeNote.isEmpty())
							currEntry.setNote(this.managerInstance
									.toStringScheme_Concept(scopeNote,
											userLanguage, this, true));
						bySortLabel.put(aConcept.getSortLabel(userLanguage),
								currEntry);
					} // end if aLabel is not null
				} // end if aConcept!=null
			} // end loop over result map
			return new ArrayList<SearchResult>(bySortLabel.values());
		} catch (Exception ex) {
			String message = code + ", matchSQL=" + prefix + " : "
					+ ex.toString();
			log.error(message);
			this.getErrors().add(message);
			Util.printStack(ex);
			SqlPool.freeConnection(con);
			return new ArrayList<SearchResult>();
		}
	}

	@XmlTransient
	public synchronized int getCacheSize() {
		return cacheSize;
	}

	/**
	 * 
	 * Set the maximum size of the cache. If 'aCacheSize' is greater than
	 * current size, then entry table is built again Do nothing when aCacheSize
	 * is lower than current size.
	 * 
	 * Instance Variables: cacheSize = max size of memory cache
	 * 
	 * @param aCacheSize
	 *            is the new cache size of the entries
	 */
	public synchronized void setCacheSize(int aCacheSize) {
		if (aCacheSize > cacheSize) {
			this.cacheSize = aCacheSize;
			int hashTableCapacity = (int) Math.ceil(cacheSize
					/ hashTableLoadFactor) + 1;
			LinkedHashMap<String, Concept> newEntries = new LinkedHashMap<String, Concept>(
					hashTableCapacity, hashTableLoadFactor, true) {
				private static final long serialVersionUID = 1L;

				// (an anonymous inner class)
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, Concept> eldest) {
					if (size() > cacheSize) {
						Concept eldestConcept = eldest.getValue();
						if (eldestConcept != null)
							removeMappings(eldestConcept); // remove all known
															// mappings
						return true;
					} else
						return false;
				}
			};
			// copy old entries
			if (entries != null)
				newEntries.putAll(entries);
			entries = newEntries;
		}
	}

	/**
	 * Empty the cache and reset its size to 'cacheSize'.
	 * 
	 * Instance Variables: cacheSize = max size of memory cache
	 */
	public synchronized void setRenewedCacheSize(int cacheSize) {
		entries = null;
		this.cacheSize = -1;
		setCacheSize(cacheSize);
	}

	@Override
	@XmlTransient
	public synchronized LinkedList<Concept> getConcept() {
		Thread.dumpStack();
		return allConceptsSQL();
	}

	@Override
	@XmlTransient
	public synchronized LinkedList<Concept> getConceptInMemory() {
		return new LinkedList<Concept>(this.entries.values());
	}

	/**
	 * Returns every usage this "referringScheme" has for this scheme.
	 * 
	 * @param application
	 *            is the application RefSchmeme
	 * @return the map with as key the code of the concept being used and as
	 *         value the usage for this application RefSchmeme. Empty if no
	 *         concept is used by this application.
	 */
	@Override
	public LinkedHashMap<String, ReferringApplication> getConceptReferringApplication(
			String application) {
		LinkedHashMap<String, ReferringApplication> result = new LinkedHashMap<String, ReferringApplication>();
		for (Map.Entry<String, ReferringApplicationList> entry : countCache
				.entrySet()) {
			if (entry.getKey() != null) {
				ReferringApplication counts = entry.getValue()
						.getReferringApplication(application);
				if (counts != null)
					result.put(entry.getKey(), counts);
			}
		} // end for Concept code
		return result;
	}

	protected void mapAlias() {
	}

	protected void mapIndexLabel() {
	}

	/**
	 * Marks the scheme as not hierarchized
	 */
	protected void ensureNarrower() {
		hierarchized = false;
	}

	protected void ensureRelatedSymetry() {
	}

	protected void findMatchedSchemes() {
	}

	/**
	 * This method is called once the pre-loading of caches is done.
	 */
	@Override
	public synchronized void preLoadFinished() {
		mapIndexLabel();
		mapAlias();
		ensureNarrower();
		ensureRelatedSymetry();
		findMatchedSchemes();
	}

	@Override
	@XmlTransient
	public synchronized Map<String, Concept> getConceptMap() {
		return entries;
	}

	@Override
	@XmlTransient
	public LinkedList<Concept> getHasTopConcept() {
		LinkedList<Concept> tops = new LinkedList<Concept>();
		for (Concept aConcept : entries.values()) {
			if (aConcept.isTopConcept())
				tops.add(aConcept);
		}
		return tops;
	}

	@Override
	@XmlTransient
	public Map<String, String> getAlias() {
		if (aliasses == null)
			aliasses = new ConcurrentHashMap<String, String>();
		return aliasses;
	}

	@Override
	public synchronized void removeConcept(Concept entry) {
		// unlink them as they are removed
		this.removeMappings(entry);
		entries.remove(entry.getAbout());
	}

	@Override
	public synchronized Concept putConcept(Concept entry) {
		String aCode = entry.getAbout();
		if (aCode == null) {
			String message = "ConceptScheme cannot receive concepts without code";
			log.error(message);
			this.getErrors().add(message);
		}
		entry.setInScheme(this);
		Concept oldValue = entries.put(aCode, entry);
		if (oldValue != null && oldValue != entry) {
			removeMappings(oldValue); // remove all references except from this
										// new entry
		}
		return entry;
	}

	@Override
	public synchronized void setConcept(List<Concept> someEntries) {
		final int curSize = cacheSize;
		cacheSize = 0; // reset so that setCacheSize builds the cache again
		for (Concept aConcept : entries.values()) {
			removeMappings(aConcept);
		}
		entries = null; // so that setCacheSize copies none of the old concepts
		// reinstate cache size
		setCacheSize(curSize >= someEntries.size() ? curSize : someEntries
				.size());
		for (Concept aConcept : someEntries) {
			putConcept(aConcept);
		}
	}

	@Override
	@XmlTransient
	public int getSize() {
		return schemeSize;
	}

	public void setSize(int schemeSize) {
		this.schemeSize = schemeSize;
	}

	@Override
	public Concept getNotationConcept(String indexCode, String notationCode) {
		if (indexSearchSQL.size() <= 0)
			return null;
		String currAbout = "";

		// try to find it in database here
		Connection con = poolContext.getConnection();
		final String code = this.getAbout();
		try {
			String sqlQuery = indexSearchSQL.get(indexCode);
			log.debug(notationCode + " is parameter in " + sqlQuery);
			PreparedStatement aStmt = SqlSource.prepareQueryDB(con, sqlQuery);
			ResultSet rs = SqlSource.queryDB(sqlQuery, aStmt, notationCode);
			if (rs != null) {
				if (rs.next()) {
					currAbout = SqlSource.getAbout(this, rs, "about", true);
				}
				rs.close();
			}
			// free result set
			if (aStmt != null) {
				try {
					aStmt.close();
				} catch (SQLException ex) {
					log.error(ex.toString() + ", closing statement set, SQL="
							+ indexSearchSQL.get(indexCode));
					Util.printStack(ex);
				}
			}
		} catch (Exception ex) {
			String message = code + ", indexSQL=" + indexCode + ": "
					+ ex.toString();
			log.error(message);
			this.getErrors().add(message);
			Util.printStack(ex);
			SqlPool.freeConnection(con);
			return null;
		} // end try

		SqlPool.freeConnection(con);
		if (currAbout == null || currAbout.length() == 0) {
			String message = code
					+ ": "
					+ "about field is not returned by SQL Find query for notation "
					+ indexCode + " or notation code \"" + notationCode
					+ "\" does not exist.";
			log.error(message);
			this.getErrors().add(message);
			return null;
		}

		Concept aConcept = this.getConcept(currAbout); // must go through
														// getConcept because
														// may be dereferenced
		return aConcept;
	}

	/**
	 * Gets Concept usage (including across application) This is only a list but
	 * you can ask additional real time count to the application.
	 * 
	 * @param about
	 *            is the code of the concept
	 * @return the usage, created empty if the concept was not used yet
	 */
	public ReferringApplicationList getConceptUsage(String about) {
		ReferringApplicationList usage = countCache.get(about);
		if (usage == null) {
			usage = new ReferringApplicationList();
			countCache.put(about, usage);
		}
		return usage;
	}

}
