package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.util.RunCommand;
import be.ralvatix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

/**
 * Encapsulate data load from a SQL database connection
 *
 * The data is organized in specialized queries, each one defined in the properties under its table name.<br />
 * The fields are accessed by name; the 'about' field is mandatory in every result.<br />
 * For the main labels the fields are about,lang,format,source,label,note,icon,url,status.<br />
 * For synonyms, the field to return the synonym is 'alternate'. <br />
 * The 'status' field is optional and should return one of the value of the Status enumeration values.
 */
public class SqlSource {

	/**
	 * The log4j logger for this class
	 */
	private static Logger log = Logger.getLogger(SqlSource.class);

	/**
	 * The optional table name referring the table with the version information<br />
	 * The only field accessed from this table is version
	 */
	protected final static String versionTable = "version";

	/**
	 * The optional table name referring the table with lines of ALIAS relation<br />
	 * The field accessed from this table are alias and about
	 */
	protected final static String aliassesTable = "aliasses";

	/**
	 * A table with lines of BROADMATCH relations<br />
	 * The field accessed from this table are broadmatch,about,status and qual
	 */
	protected final static String broadMatchTable = "broadmatches";
	/**
	 * A table with lines of NARROWMATCH relations
	 */
	protected final static String narrowMatchTable = "narrowmatches";
	/**
	 * A table with lines of RELATEDMATCH relations<br />
	 * The field accessed from this table are relatedmatch,about,status and qual
	 */
	protected final static String relatedMatchTable = "relatedmatches";

	/**
	 * A table with lines of RELATED relation<br />
	 * The field accessed from this table are related,about,status and qual
	 */
	protected final static String relatedTable = "related";

	/**
	 * A table with lines of EXACTMATCH relation<br />
	 * The field accessed from this table are exactmatch,about,status and qual
	 */
	protected final static String exactMatchTable = "exactmatches";

	/**
	 * A table with lines of CLOSEMATCH relation<br />
	 * The field accessed from this table are closematch,about,status and qual
	 */
	protected final static String closeMatchTable = "closematches";

	/**
	 * alias for the names table is labels
	 */
	protected final static String namesTable = "labels";

	/**
	 * The table name referring to the BROADER relations
	 */
	protected final static String parentsTable = "broaders";

	/**
	 * The table name referring to the NARROWER relations
	 */
	protected final static String childrenTable = "narrowers";

	/**
	 * The table name for ALTERNATE term
	 */
	protected final static String altTable = "alternates";

	/**
	 * The table name referring to the Scope & other Notes
	 */
	protected final static String notesTable = "notes";

	/**
	 * The table name for usages
	 */
	protected final static String usagesTable = "usages";

	/**
	 * The table name with the collection topics rows
	 */
	protected final static String collectionsTable = "collections";

	/**
	 * Prepare the query definitions
	 * 
	 * @return the prepared statement or null if an error occured
	 */
	protected static PreparedStatement prepareQueryDB(Connection con, String sql) {
		// On failure the error is logged and null is returned. queryDB accepts that null and
		// returns null in turn.
		PreparedStatement aStmt = null;
		try {
			aStmt = con.prepareStatement(sql);
		} catch (SQLException ex) {
			log.error(ex.toString() + '=' + ex.getSQLState() + ", Prepare SQL=" + sql);
			Util.printStack(ex);
		}
		return aStmt;
	}

	/**
	 * Execute one of the predefined queries
	 * 
	 * @param queryForLog query to log in case of error
	 * @param aStmt one of the previously prepared PreparedStatement or null
	 * @param param when not empty, the first one is used for substituting the first placeholder
	 * @return the resultset after query execution or null in case of error
	 */
	protected static ResultSet queryDB(String queryForLog, PreparedStatement aStmt, String param) {

		// to simplify, don't continue when no prepared statement
		if (aStmt == null) {
			return null;
		}
		// but logically there should be a param suitable for the prepared statement
		if (param == null) {
			// A null param is refused even for statements without placeholders; pass "" for those.
			log.error("No param for query " + aStmt.toString());
			return null;
		}

		ResultSet rs = null;
		try {
			if (aStmt != null) {
				// if empty param, no substitution is done but execution allowed! This
				// is in case there is no placeholder in the prepared statement
				if (!param.isEmpty()) {
					// Only placeholder 1 is set, so reusing the statement with a new param
					// replaces it. An empty param runs the statement as prepared.
					aStmt.setString(1, param);
				}
				rs = aStmt.executeQuery();
			}
		} catch (SQLException ex) {
			// An execution error is logged with its param and yields null, the same result as a
			// missing statement.
			log.error(ex.toString() + '=' + ex.getSQLState() + ", Query SQL=" + queryForLog + ", param=" + param);
		}
		return rs;
	}

	/**
	 * Read the result of a match relation query and add the relations to the concepts
	 * 
	 * @param con the established connection
	 * @param aScheme where to add concepts and relations
	 * @param matchSQL the SQL select text for the relation, or null to skip
	 * @param local is true for BROADER, NARROWER, RELATED that should refer to codes in the same scheme. The scheme.about prefix_ is then removed
	 * @param column points to the field name with the local or remote code of the relations
	 * @param putMatch is the Concept method used to add a match relation to the concept
	 */
	protected static void querySQLmatch(Connection con, ConceptScheme aScheme, String matchSQL, boolean local,
			String column, Method putMatch) {

		if (matchSQL != null) {
			ResultSet rs = null;
			// Local codes may carry the scheme's about plus '_'. For a scheme "geo", the code
			// "geo_12" is also looked up as "12".
			String currSchemePrefix = aScheme.getAbout() + '_';

			try {
				log.debug(matchSQL);
				Statement stmt = con.createStatement();
				rs = stmt.executeQuery(matchSQL);
				while (rs.next()) {
					String currCode = getAbout(aScheme, rs, "about", true);
					if (currCode == null) {
						continue;
					}
					// now handle the relation
					String currTarget = getAbout(aScheme, rs, column, false);
					if (currTarget == null || currTarget.isEmpty()) {
						// no relation on this row
						continue;
					}
					// The code is first tried as returned, then without the scheme prefix, so rows
					// may use either form.
					Concept entry = aScheme.getConcept(currCode);
					if (entry == null && currCode.startsWith(currSchemePrefix)) {
						// check the prefixed version
						entry = aScheme.getConcept(currCode.substring(currSchemePrefix.length()));
					}
					if (entry == null) {
						String message = aScheme.getAbout() + '_' + currCode + " does not exist. Referred for "
								+ column + " " + currTarget;
						log.error(message);
						aScheme.getErrors().add(message);
						continue;
					}

					// Local targets are stored without the scheme prefix. A value that is only the
					// prefix, such as "geo_", names nothing and the row is skipped.
					if (local) {
						// check if the current target starts with the scheme prefix
						if (currTarget.startsWith(currSchemePrefix)) {
							currTarget = currTarget.substring(currSchemePrefix.length());
							if (currTarget.isEmpty()) {
								// nothing left after the prefix
								continue;
							}
						}
					} else {
						// should point to an outside source with the standard source prefix.
						if (currTarget.indexOf('_') < 0) {
							// A remote target must contain '_' somewhere, as in "other_12".
							// Otherwise the error is attached to the concept rather than the
							// scheme, and the row is dropped.
							String message = currCode + ": " + column + " \"" + currTarget
									+ "\"is not prefixed with scheme code?";
							log.error(message);
							entry.addError(message);
							continue;
						}
					}

					Status currStatus = null;
					try {
						String aStatus = rs.getString("status");
						if (aStatus != null && !aStatus.isEmpty()) {
							currStatus = Status.valueOf(aStatus);
						}
					} catch (SQLException | IllegalArgumentException SQ_ex) {
						// ignore
					}
					String relQualifier = null;
					try {
						relQualifier = rs.getString("qual");
					} catch (SQLException SQ_ex) {
						// ignore, optional
					}

					// add now the match value
					try {
						// putMatch must take (String, Status, String) in that order. A reflection
						// failure is printed and only this row is lost; the loop goes on.
						putMatch.invoke(entry, currTarget, currStatus, relQualifier);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
				// release DB resources
				try {
					// Closing the statement also closes its ResultSet.
					stmt.close();
				} catch (SQLException ex) {
					log.error(ex.toString() + ", closing statement, SQL=" + matchSQL);
					Util.printStack(ex);
				}
			} catch (SQLException ex) {
				// catch potential exception, possible due to incorrect SQL statement
				String message = aScheme.getAbout() + ", SQL=" + matchSQL + " : " + ex.toString();
				log.error(message);
				aScheme.getErrors().add(message);
				Util.printStack(ex);
			}
		}
	}

	/**
	 * Load the data for a scheme
	 * 
	 * @param properties the collection of key-value pairs
	 * @param aScheme to which all data should be loaded
	 * @param configFile the file name for this scheme configuration file
	 * @param notationsDefinitions is a (scheme->sql) list that should be used for reading notations from the SQL table or an empty Map otherwise
	 * @param reload when true, the version check and the XML cache are skipped and the data is read from the database
	 */
	protected static void load(Properties properties, ConceptScheme aScheme, String configFile,
			Map<String, String> notationsDefinitions, boolean reload) {

		String dbPool = properties.getProperty("pool");
		// Without a connection nothing is loaded and no error is added to the scheme here.
		Connection con = SqlPool.getSqlConnection(configFile, dbPool);
		if (con == null) {
			return;
		}
		SqlPool poolContext = SqlPool.getSqlPool(dbPool);

		String dbVersion = null;
		String cacheFileName = null;
		ConceptScheme xScheme = null;
		// On reload dbVersion stays null, so the XML cache is neither read here nor rewritten at
		// the end.
		if (!reload) {
			// the version is only used when not reloading
			String versionSQL = poolContext.substitute(aScheme, properties.getProperty(SqlSource.versionTable));
			if (versionSQL != null && !versionSQL.isEmpty()) {
				// try to read the last version date from the database
				try {
					log.debug(versionSQL);
					Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery(versionSQL);
					// The first row with a non-empty version wins. If no row has one, dbVersion
					// stays null and the cache is not used.
					while (rs.next()) {
						dbVersion = rs.getString("version");
						if (dbVersion != null && !dbVersion.isEmpty()) {
							break;
						}
						dbVersion = null;
					}
					stmt.close();
				} catch (SQLException ex) {
					// catch potential exception, possible due to incorrect SQL statement
					// fields required are missing
					dbVersion = null;
					String message = aScheme.getAbout() + ", SQL=" + versionSQL + " : " + ex.toString() + "="
							+ ex.getSQLState();
					log.error(message);
					aScheme.getErrors().add(message);
					Util.printStack(ex);
				}
			}
			// read the data from any cached collected XML-files
			cacheFileName = properties.getProperty("cache");
			// in case the cacheFileName is not a filename, invent one
			if (cacheFileName == null || cacheFileName.length() == 0) {
				// strip extension of configFile and append -cache.xml
				cacheFileName = configFile.replaceFirst("\\.[a-zA-Z0-9]*$", "") + "-cache.xml";
			}

			// The version goes before the extension: "conf/geo-cache.xml" with version v becomes
			// "conf/geo-cache-<normalized v>.xml", so each database version has its own file.
			if (dbVersion != null) {
				// use cached XML properties file
				// the version is normalized to avoid spaces in file names
				cacheFileName = cacheFileName.replaceFirst("\\.[a-zA-Z0-9]*$", "") + "-"
						+ SkosUtil.normalizeAbout(dbVersion) + ".xml";

				InputStream dataInputStream = null;
				String dataInputLocation = "";
				// A missing or unreadable cache file is not an error. The stream stays null and
				// the data is read from the database.
				try {
					File cacheFile = new File(cacheFileName);
					dataInputLocation = cacheFile.getAbsolutePath();
					dataInputStream = new FileInputStream(cacheFile);
				} catch (IOException ioe) {
					dataInputStream = null;
				}

				if (dataInputStream != null) {
					JAXBContext jc = null;
					Unmarshaller u = null;
					try {
						jc = XmlSource.getJC();
						u = jc.createUnmarshaller();
					} catch (JAXBException je) {
						je.printStackTrace();
						jc = null;
					}
					if (jc != null) {
						try {
							xScheme = (ConceptScheme) u.unmarshal(dataInputStream);
						} catch (JAXBException je) {
							log.error("XML Parsing exception: " + je.toString());
							xScheme = null;
							je.printStackTrace();
						}
						// do close the stream
						RunCommand.closeAble(dataInputStream, "data input stream " + dataInputLocation);

						// A parse failure leaves xScheme null, so the database load below runs
						// instead.
						if (xScheme != null) {
							XmlSource.loadNewScheme(aScheme, xScheme, reload);
							con = SqlPool.freeConnection(con);
						}
					}
				}
			}
		}
		// Reached on reload, when no version or cache file is usable, or when the cache could not
		// be parsed. Only the labels and notes queries create concepts. The alias, alternate,
		// relation, collection and notation queries only attach to concepts that already exist, so
		// they must run after those two.
		if (xScheme == null) {

			// extract the queries to use
			String namesSQL = poolContext.substitute(aScheme, properties.getProperty(SqlSource.namesTable));

			// the fields for the concept are about,lang,format,source,label,note,icon,url,status

			String aliassesSQL = poolContext.substitute(aScheme, properties.getProperty(SqlSource.aliassesTable));
			String synonymsSQL = poolContext.substitute(aScheme, properties.getProperty(SqlSource.altTable));
			String notesSQL = poolContext.substitute(aScheme, properties.getProperty(SqlSource.notesTable));
			String parentsSQL = poolContext.substitute(aScheme, properties.getProperty(SqlSource.parentsTable));
			String relatedSQL = poolContext.substitute(aScheme, properties.getProperty(SqlSource.relatedTable));

			String broadMatchSQL = poolContext.substitute(aScheme, properties
					.getProperty(SqlSource.broadMatchTable));
			String relatedMatchSQL = poolContext.substitute(aScheme, properties
					.getProperty(SqlSource.relatedMatchTable));
			String exactMatchSQL = poolContext.substitute(aScheme, properties
					.getProperty(SqlSource.exactMatchTable));
			String closeMatchSQL = poolContext.substitute(aScheme, properties
					.getProperty(SqlSource.closeMatchTable));

			String collectionsSQL = poolContext.substitute(aScheme, properties
					.getProperty(SqlSource.collectionsTable));
			// aLang and aValue are scratch values shared by all the queries below.
			String aLang = "";
			String aValue = "";

			// read the labels
			if (namesSQL != null) {
				// catch potential exception, possible due to incorrect SQL statement
				try {
					log.debug(namesSQL);
					Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery(namesSQL);
					// aLang is reset for every row, so a row without lang does not inherit the
					// previous row's language. A missing lang is passed on as "".
					while (rs.next()) {
						// loop over the about field, should be mandatory in result
						aLang = "";

						String currCode = getAbout(aScheme, rs, "about", true);
						if (currCode == null) {
							continue;
						}

						// found the right concept and don't throw an exception!
						Concept entry = aScheme.findAbout_Concept(currCode);
						// A concept first met here is created. One already present keeps what
						// earlier queries set and is only extended.
						if (entry == null) {
							// create a new concept, e.g. with URI == about
							entry = Concept.ensure(aScheme, currCode);
							// The concept returned by putConcept is the one used from here on.
							entry = aScheme.putConcept(currCode, entry);
						}

						// the entry might exist with broaders and narrowers etc set by other queries
						// now try to set or update the language
						try {
							aValue = rs.getString("lang");
							if (aValue != null && aValue.length() > 0) {
								aLang = aValue;
							}
						} catch (SQLException SQ_ex) {
							// ignore
						}

						// the term status
						Status currStatus = null;
						try {
							aValue = rs.getString("status");
							if (aValue != null && aValue.length() > 0) {
								// Status and format values must be exact constant names of Status
								// and TermFormat. A missing column, or another value, leaves them
								// null.
								currStatus = Status.valueOf(aValue);
							}
						} catch (SQLException | IllegalArgumentException SQ_ex) {
							// ignore
						}

						// the term format
						TermFormat currFormat = null;
						try {
							aValue = rs.getString("format");
							if (aValue != null && aValue.length() > 0) {
								currFormat = TermFormat.valueOf(aValue);
							}
						} catch (SQLException | IllegalArgumentException SQ_ex) {
							// ignore
						}

						String currSource = null;
						try {
							currSource = rs.getString("source");
						} catch (SQLException SQ_ex) {
							// ignore
						}
						// now try to access LABEL, ICON, URL and NOTE
						// it is optional! when found, add (as name to the entry)
						try {
							aValue = rs.getString("label");
							if (aValue != null && aValue.length() > 0) {
								entry.putPrefLabel(aLang, currFormat, aValue, currSource, currStatus);
							}
						} catch (SQLException SQ_ex) {
							// ignore
						}
						try {
							aValue = rs.getString("icon");
							if (aValue != null && aValue.length() > 0) {
								entry.putIcon(aLang, aValue);
							}
						} catch (SQLException SQ_ex) {
							// ignore
						}
						try {
							aValue = rs.getString("url");
							if (aValue != null && aValue.length() > 0) {
								entry.putUrl(aLang, aValue);
							}
						} catch (SQLException SQ_ex) {
							// ignore
						}
						try {
							aValue = rs.getString("note");
							if (aValue != null && aValue.length() > 0) {

								entry.putScopeNote(aLang, currFormat, aValue, currStatus);
							}
						} catch (SQLException SQ_ex) {
							// ignore
						}

						// now try to find <field>-<lang> fields label/note/icon/url for other languages
						for (Term nameLang : aScheme.getTitle()) {

							// overload the general status when this is defined
							Status currLStatus = currStatus;
							// For each language of the scheme title, columns suffixed with -<lang>
							// (for example label-fr) add values for that language. status-<lang>
							// and format-<lang> override the row's general values only when they
							// are non-empty.
							try {
								String aStatus = rs.getString("status-" + nameLang.getLang());
								if (aStatus != null && aStatus.length() > 0) {
									currLStatus = Status.valueOf(aStatus);
								}
							} catch (SQLException | IllegalArgumentException SQ_ex) {
								// ignore
							}

							// optionally refine the format
							TermFormat currLFormat = currFormat;
							try {
								String aFormat = rs.getString("format-" + nameLang.getLang());
								if (aFormat != null && aFormat.length() > 0) {
									currLFormat = TermFormat.valueOf(aFormat);
								}
							} catch (SQLException | IllegalArgumentException SQ_ex) {
								// ignore
							}
							
							// optionally refine the source to use
							String currLSource = currSource;
							try {
								// Unlike status and format, an existing source-<lang> column
								// replaces the general source even when it is NULL. Only a missing
								// column keeps the general source.
								currLSource = rs.getString("source-" + nameLang.getLang());
							} catch (SQLException SQ_ex) {
								// ignore
							}
							
							try {
								aValue = rs.getString("label-" + nameLang.getLang());
								if (aValue != null && aValue.length() > 0) {
									entry.putPrefLabel(nameLang.getLang(), currLFormat, aValue, currLSource, currLStatus);
								}
							} catch (SQLException SQ_ex) {
								// ignore
							}
							// the note for this language
							try {
								String aNote = rs.getString("note-" + nameLang.getLang());
								if (aNote != null && aNote.length() > 0) {
									entry.putScopeNote(nameLang.getLang(), currLFormat, aNote, currLStatus);
								}
							} catch (SQLException SQ_ex) {
								// ignore
							}
							try {
								aValue = rs.getString("icon-" + nameLang.getLang());
								if (aValue != null && aValue.length() > 0) {
									entry.putIcon(nameLang.getLang(), aValue);
								}
							} catch (SQLException SQ_ex) {
								// ignore
							}
							try {
								aValue = rs.getString("url-" + nameLang.getLang());
								if (aValue != null && aValue.length() > 0) {
									entry.putUrl(nameLang.getLang(), aValue);
								}
							} catch (SQLException SQ_ex) {
								// ignore
							}

						}
					}
					// release DB resources
					stmt.close();
				} catch (SQLException ex) {
					// catch potential exception, possible due to incorrect SQL statement
					// fields required are missing
					String message = aScheme.getAbout() + ", SQL=" + namesSQL + " : " + ex.toString() + "="
							+ ex.getSQLState();
					log.error(message);
					aScheme.getErrors().add(message);
					Util.printStack(ex);
				}
			}

			if (aliassesSQL != null) {
				// catch potential exception, possible due to incorrect SQL statement
				try {
					log.debug(aliassesSQL);
					Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery(aliassesSQL);
					while (rs.next()) {
						// loop over the about field, should be mandatory in result
						String currCode = getAbout(aScheme, rs, "about", true);
						if (currCode == null) {
							continue;
						}
						String currOrigin = getAbout(aScheme, rs, "alias",false);
						if (currOrigin == null || currOrigin.isEmpty()) {
							// no alias on this row
							continue;
						}
						Concept entry = aScheme.getConcept(currCode);
						// An alias whose about code is not a concept is logged but still
						// registered.
						if (entry == null) {
							String message = aScheme.getAbout() + '_' + currCode + " does not exist. Referred from "
									+ currOrigin;
							log.error(message);
							aScheme.getErrors().add(message);
						}
						aScheme.putAlias(currOrigin, currCode);
					}
					stmt.close();
				} catch (Exception ex) {
					// catch potential exception, possible due to incorrect SQL statement
					// fields required are missing
					String message = aScheme.getAbout() + ", SQL=" + aliassesSQL + " : " + ex.toString();
					log.error(message);
					aScheme.getErrors().add(message);
					Util.printStack(ex);
				}
			}

			if (synonymsSQL != null) {
				// catch potential exception, possible due to incorrect SQL statement
				try {
					log.debug(synonymsSQL);
					Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery(synonymsSQL);
					while (rs.next()) {
						// loop over the about field, should be mandatory in result
						String currCode = getAbout(aScheme, rs, "about", true);
						if (currCode == null) {
							continue;
						}
						String currLanguage = "";
						try {
							currLanguage = rs.getString("lang");
							if (currLanguage == null) {
								currLanguage = "";
							}
						} catch (SQLException SQ_ex) {
							// ignore
						}
						// the term status
						Status currStatus = null;
						try {
							aValue = rs.getString("status");
							if (aValue != null && aValue.length() > 0) {
								currStatus = Status.valueOf(aValue);
							}
						} catch (SQLException | IllegalArgumentException SQ_ex) {
							// ignore
						}
						// the term format
						TermFormat currFormat = null;
						try {
							aValue = rs.getString("format");
							if (aValue != null && aValue.length() > 0) {
								currFormat = TermFormat.valueOf(aValue);
							}
						} catch (SQLException | IllegalArgumentException SQ_ex) {
							// ignore
						}
						// the term source
						String currSource = null;
						try {
							currSource = rs.getString("source");
						} catch (SQLException SQ_ex) {
							// ignore
						}

						// until here this is identical to handling names!

						String currSynonym = rs.getString("alternate");
						// A NULL alternate stops reading all remaining rows, not just this one. A
						// missing alternate column throws and ends the query in the catch below.
						if (currSynonym == null) {
							String message = aScheme.getAbout()
									+ ": alternate field is not returned by SQL query for alternate labels="
									+ synonymsSQL;
							log.error(message);
							aScheme.getErrors().add(message);
							break;
						}

						Concept entry = aScheme.getConcept(currCode);
						if (entry == null) {
							String message = aScheme.getAbout() + '_' + currCode
									+ " does not exist. Refered for alternate " + currSynonym + "(" + currLanguage
									+ ")";
							log.error(message);
							aScheme.getErrors().add(message);
							continue;
						}
						// An empty alternate adds no label, but the row's alias column is still
						// applied.
						if (currSynonym.length() > 0) {
							entry.putAltLabel(currLanguage, currFormat, currSynonym, currSource, currStatus);
						}
						// add here the alias functionality
						// check the code not empty!
						String currOrigin = getAbout(aScheme, rs, "alias",false);
						if (currOrigin != null && !currOrigin.isEmpty()) {
							aScheme.putAlias(currOrigin, currCode);
						}
					}
					// release DB resources
					stmt.close();
				} catch (Exception ex) {
					// catch potential exception, possible due to incorrect SQL statement
					String message = aScheme.getAbout() + ", SQL=" + synonymsSQL + " : " + ex.toString();
					log.error(message);
					aScheme.getErrors().add(message);
					Util.printStack(ex);
				}
			}

			// do read all notes
			if (notesSQL != null) {
				// catch potential exception, possible due to incorrect SQL statement
				try {
					log.debug(notesSQL);
					Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery(notesSQL);
					while (rs.next()) {
						// loop over the about field, should be mandatory in result
						aLang = "";
						String currCode = getAbout(aScheme, rs, "about", true);
						if (currCode == null) {
							continue;
						}
						// found the right concept and don't throw an exception!
						Concept entry = aScheme.findAbout_Concept(currCode);
						if (entry == null) {
							// create a new concept, e.g. with URI == about
							entry = Concept.ensure(aScheme, currCode);
							entry = aScheme.putConcept(currCode, entry);
						}

						// now parse the status, format, lang, qual and note
						Status currStatus = null;
						try {
							aValue = rs.getString("status");
							if (aValue != null && aValue.length() > 0) {
								currStatus = Status.valueOf(aValue);
							}
						} catch (SQLException | IllegalArgumentException SQ_ex) {
							// ignore
						}
						TermFormat currFormat = null;
						try {
							aValue = rs.getString("format");
							if (aValue != null && aValue.length() > 0) {
								currFormat = TermFormat.valueOf(aValue);
							}
						} catch (SQLException | IllegalArgumentException SQ_ex) {
							// ignore
						}
						try {
							aValue = rs.getString("lang");
							if (aValue != null && aValue.length() > 0) {
								aLang = aValue;
							}
						} catch (SQLException SQ_ex) {
							// ignore
						}
						// qual is trimmed and lower-cased, so " Scope " selects a scope note. A
						// value other than scope, change, history, example, definition or
						// editorial drops the note without any message.
						String relQualifier = null;
						try {
							relQualifier = rs.getString("qual");
							if (relQualifier != null) {
								relQualifier = relQualifier.trim().toLowerCase();
							}
						} catch (SQLException SQ_ex) {
							// ignore
						}

						// the kind of note is given by the qual field; a scope note by default
						try {
							aValue = rs.getString("note");
							if (aValue != null && aValue.length() > 0) {
								putNote(entry, relQualifier, aLang, currFormat, aValue, currStatus);
							}
						} catch (SQLException SQ_ex) {
							// ignore
						}
						// now try to find status/format/note-lang fields for other languages
						for (Term nameLang : aScheme.getTitle()) {
							// DO inherit here from the above value
							// overload the general status when this is defined
							Status currLStatus = currStatus;
							try {
								String aStatus = rs.getString("status-" + nameLang.getLang());
								if (aStatus != null && aStatus.length() > 0) {
									currLStatus = Status.valueOf(aStatus);
								}
							} catch (SQLException | IllegalArgumentException SQ_ex) {
								// ignore
							}

							// optionally refine the format
							TermFormat currLFormat = currFormat;
							try {
								aValue = rs.getString("format-" + nameLang.getLang());
								if (aValue != null && aValue.length() > 0) {
									currLFormat = TermFormat.valueOf(aValue);
								}
							} catch (SQLException | IllegalArgumentException SQ_ex) {
								// ignore
							}

							// the scope note for this language
							try {
								// Per-language note-<lang> columns are always scope notes,
								// whatever qual says.
								String aNote = rs.getString("note-" + nameLang.getLang());
								if (aNote != null && aNote.length() > 0) {
									entry.putScopeNote(nameLang.getLang(), currLFormat, aNote, currLStatus);
								}
							} catch (SQLException SQ_ex) {
								// ignore
							}
						}
					}
					// release DB resources
					stmt.close();
				} catch (SQLException ex) {
					// catch potential exception, possible due to incorrect SQL statement
					// fields required are missing
					String message = aScheme.getAbout() + ", SQL=" + notesSQL + " : " + ex.toString() + "="
							+ ex.getSQLState();
					log.error(message);
					aScheme.getErrors().add(message);
					Util.printStack(ex);
				}
			}
			// read the relations
			
			try {
	             // Each relation needs a Concept method taking (String, Status, String). broader
	             // and related stay within this scheme; the match relations must point to other
	             // schemes.
	             querySQLmatch(con, aScheme, parentsSQL, true, "broader", Concept.class.getMethod("putBroader",String.class,Status.class,String.class));
			}
			catch (NoSuchMethodException NSM){
				log.error("broader: unknown relation");
			}


			try {
	             querySQLmatch(con, aScheme, relatedSQL, true, "related", Concept.class.getMethod("putRelated",String.class,Status.class,String.class));
			}
			catch (NoSuchMethodException NSM){
				log.error("related: unknown relation");
			}

			try {
	             querySQLmatch(con, aScheme, broadMatchSQL, false, "broadmatch", Concept.class.getMethod("putBroadMatch",String.class,Status.class,String.class));
			}
			catch (NoSuchMethodException NSM){
				log.error("broadmatch: unknown relation");
			}

			try {
	             querySQLmatch(con, aScheme, relatedMatchSQL, false, "relatedmatch", Concept.class.getMethod("putRelatedMatch",String.class,Status.class,String.class));
			}
			catch (NoSuchMethodException NSM){
				log.error("relatedmatch: unknown relation");
			}

			try {
	             querySQLmatch(con, aScheme, exactMatchSQL, false, "exactmatch", Concept.class.getMethod("putExactMatch",String.class,Status.class,String.class));
			}
			catch (NoSuchMethodException NSM){
				log.error("exactmatch: unknown relation");
			}

			try {
	             querySQLmatch(con, aScheme, closeMatchSQL, false, "closematch", Concept.class.getMethod("putCloseMatch",String.class,Status.class,String.class));
			}
			catch (NoSuchMethodException NSM){
				log.error("closematch: unknown relation");
			}

			// add all collections in which the concept occurs
			if (collectionsSQL != null) {
				// catch potential exception, possible due to incorrect SQL statement
				try {
					log.debug(collectionsSQL);
					Statement stmt = con.createStatement();
					ResultSet rs = stmt.executeQuery(collectionsSQL);
					while (rs.next()) {
						// loop over the about field, should be mandatory in result
						String currCode = getAbout(aScheme, rs, "about", true);
						if (currCode == null) {
							continue;
						}

						// Collection codes go through the same prefix removal as concept codes.
						String currCollection = getAbout(aScheme, rs, "collection", false);
						if (currCollection == null || currCollection.isEmpty()) {
							continue;
						}

						Concept entry = aScheme.getConcept(currCode);
						if (entry == null) {
							String message = aScheme.getAbout() + '_' + currCode
									+ " does not exist. Referred for collection " + currCollection;
							log.error(message);
							aScheme.getErrors().add(message);
							continue;
						}
						entry.putCollection(currCollection);
					}
					stmt.close();
				} catch (Exception ex) {
					// catch potential exception, possible due to incorrect SQL statement
					// any mandatory fields missing or no database connection
					String message = aScheme.getAbout() + ", SQL=" + collectionsSQL + " : " + ex.toString();
					log.error(message);
					aScheme.getErrors().add(message);
					Util.printStack(ex);
				}
			}

			// at the end read the notations (only when the scheme is not read from the XML cache)
			String aProp = null;
			// Notations are read last, after all concepts exist, and only on a database load.
			if (notationsDefinitions.size() > 0) {
				TermList languages = aScheme.getTitle();
				for (Map.Entry<String, String> aDefinition : notationsDefinitions.entrySet()) {
					String indexCode = aDefinition.getKey();
					// The scheme registered under each key must be a NotationScheme, or the cast
					// throws.
					NotationScheme notationScheme = (NotationScheme) aScheme.getManagerInstance().getScheme(indexCode);
					// now collect the title <indexCode>-<language>
					for (Term language : languages) {
						// Keys are title.<indexCode>-<language>,
						// description.<indexCode>-<language> and help.<indexCode>-<language>, one
						// set per title language. Empty values are skipped.
						aProp = properties.getProperty("title." + indexCode + "-" + language.getLang());
						if (aProp != null && aProp.length() > 0) {
							notationScheme.putTitle(aProp, null, language.getLang(), null);
						}
						// now collect the description <indexCode>-<language>
						aProp = properties.getProperty("description." + indexCode + "-" + language.getLang());
						if (aProp != null && aProp.length() > 0) {
							notationScheme.putDescription(aProp, null, language.getLang(), null);
						}
						// and the help <indexCode>-<language>
						aProp = properties.getProperty("help." + indexCode + "-" + language.getLang());
						if (aProp != null && aProp.length() > 0) {
							notationScheme.putHelp(Url.getConfigURL(properties, aProp), language.getLang());
						}
					}
					// The notation SQL goes through the same substitution as the other queries.
					String indexSQL = poolContext.substitute(aScheme, aDefinition.getValue());
					log.debug(indexSQL);
					try {
						Statement stmt = con.createStatement();
						ResultSet rs = stmt.executeQuery(indexSQL);
						while (rs.next()) {
							// loop over the about field, should be mandatory in result
							String currCode = getAbout(aScheme, rs, "about", true);
							if (currCode == null) {
								continue;
							}

							String currIndex = rs.getString("notation");
							// A NULL notation stops this index's query. An empty notation is
							// skipped row by row below.
							if (currIndex == null) {
								log.error(aScheme.getAbout()
										+ ": notation field is not returned by SQL query for notations=" + indexSQL);
								break;
							}
							Concept entry = aScheme.getConcept(currCode);
							if (entry == null) {
								String message = aScheme.getAbout() + '_' + currCode
										+ " does not exist. Referred for notation " + currIndex;
								log.error(message);
								aScheme.getErrors().add(message);
								continue;
							}

							if (currIndex.length() > 0) {
								entry.putNotation(indexCode, currIndex);
							}
						}
						stmt.close();
					} catch (Exception ex) {
						// catch potential exception, possible due to incorrect SQL statement
						// key, notation fields are missing
						String message = aScheme.getAbout() + ", SQL=" + indexSQL + " : " + ex.toString();
						log.error(message);
						aScheme.getErrors().add(message);
						Util.printStack(ex);
					}
				}
			}
			// should release the connection to the database resources
			con = SqlPool.freeConnection(con);

			// if the version was loaded, then the data is now in the new scheme so also store it
			if (dbVersion != null) {
				// The connection has been handed back to the pool before the cache is written,
				// under the name that was read above.
				// The next load that finds the same version reads this file instead of querying
				// the database.
				XmlSource.marshall(aScheme, cacheFileName);
			}
		}
	}
	
	/**
	 * Get the value for the code set for aboutField and get the prefix that needs to be removed when found
	 * @param scheme - the current scheme
	 * @param rs  - the resultset to read from
	 * @param aboutField - the field name to readout
	 * @param mandatory - when this field is mandatory
	 * @return the field value with prefix removed
	 */
	protected static String getAbout(ConceptScheme scheme, ResultSet rs, String aboutField, boolean mandatory){
		String currCode=null;
		
		try {
			// A missing column throws SQLException and leaves null, and an SQL NULL also gives
			// null. An empty string is returned unchanged, so callers that need a value test both
			// null and isEmpty.
			currCode = rs.getString(aboutField);
			if (currCode == null || currCode.length() == 0) {
				if (mandatory){
				   String message = scheme.getAbout() + ": " + aboutField +" is empty for scheme" + scheme.getAbout();
				   SchemeFactory.log.error(message);
				   scheme.getErrors().add(message);
				}
		    } else {
		    	currCode = removePrefix(scheme, currCode);
		    }
		} catch (SQLException e) {
			if (mandatory){
		       String message = aboutField + " field missing in SQL result when loading scheme " + scheme.getAbout() + ": " + e.toString()
				+ "=" + e.getSQLState();
				SchemeFactory.log.error(message);
				scheme.getErrors().add(message);
			}
		}
		return currCode;
	}

	/**
	 * Put a note of the kind its qualifier names (trimmed, lower case); no qual, or an empty one,
	 * means a scope note. Another qualifier drops the note.
	 */
	static void putNote(Concept entry, String qualifier, String aLang, TermFormat format, String note, Status status) {
		if (qualifier == null || qualifier.isEmpty() || "scope".equals(qualifier)) {
			entry.putScopeNote(aLang, format, note, status);
		} else if ("change".equals(qualifier)) {
			entry.putChangeNote(aLang, format, note, status);
		} else if ("history".equals(qualifier)) {
			entry.putHistoryNote(aLang, format, note, status);
		} else if ("example".equals(qualifier)) {
			entry.putExample(aLang, format, note, status);
		} else if ("definition".equals(qualifier)) {
			entry.putDefinition(aLang, format, note, status);
		} else if ("editorial".equals(qualifier)) {
			entry.putEditorialNote(aLang, format, note, status);
		}
	}

	/**
	 * @return the code without the prefix that the scheme removes
	 */
	static String removePrefix(ConceptScheme scheme, String code) {
		String prefix = scheme.getPrefixToRemove();
		// Only a leading prefix is cut, and only once: with prefix "abc_", "abc_12"
		// becomes "12" while "xabc_12" stays as is.
		if (prefix != null && prefix.length() > 0 && code.startsWith(prefix)) {
			return code.substring(prefix.length());
		}
		return code;
	}
}
