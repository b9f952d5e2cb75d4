/*
 * Loads a scheme from the configuration file named after its about in the manager's configuration
 * directory. The file's "type" chooses between a plain ConceptScheme and a DynamicScheme, and also
 * picks the loader that fills it. Reloading reuses the same scheme object. Every source except XML
 * first empties the scheme of its concepts. A runtime failure in the source is recorded among the
 * scheme's errors, and the scheme is still finished by preLoadFinished. The TEXT loader reads
 * tab-delimited tables in a fixed order: the names table creates concepts, and the later tables
 * refer to them.
 */
package be.ralvatix.skos.core;

import be.ralvatix.rdf.changes.Status;
import be.ralvatix.util.RunCommand;
import be.ralvatix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Creates the schemes from their configuration file &lt;about&gt;.cfg and loads them from the source
 * that its "type" names.
 */
public class SchemeFactory {
	public static Logger log = Logger.getLogger(SchemeFactory.class);

	/**
	 * @return the properties of the file, empty when it cannot be read
	 */
	public static Properties readPropertyFile(String file) {
		// When the file cannot be read, an empty Properties is returned. load then finds no type
		// and returns null.
		Properties properties = new Properties();
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			properties.load(is);
		} catch (IOException e) {
			log.error("Read configuration " + file + ": " + e.toString());
		} finally {
			// The stream is closed in the finally block whether or not the load succeeded.
			RunCommand.closeAble(is, "configuration " + file);
		}
		return properties;
	}

	/**
	 * Create and load the scheme configured under that about.
	 * @return the loaded scheme, or null when there is no readable configuration with a type
	 */
	static ConceptScheme openScheme(SkosManager skosManager, String about) {
		// Passing null as the scheme tells load to create a new scheme.
		return load(skosManager, about, null);
	}

	/**
	 * Read the source of a scheme again into the same scheme object.
	 */
	static void reloadScheme(SkosManager skosManager, ConceptScheme aScheme) {
		// The result is not used. When the configuration is missing or its type is invalid, the
		// existing scheme is left unchanged.
		load(skosManager, aScheme.getAbout(), aScheme);
	}

	private static ConceptScheme load(SkosManager skosManager, String about, ConceptScheme aScheme) {
		// The directory and the about are joined without adding a separator, so the directory must
		// already end with one; for example "cfg/" + "geo" + ".cfg".
		String configFile = skosManager.getConfigDirectory() + about + ".cfg";
		if (!new File(configFile).isFile()) {
			log.debug(about + ": no configuration " + configFile);
			return null;
		}
		Properties properties = readPropertyFile(configFile);
		SchemeFactoryType type;
		try {
			// The type is trimmed and upper-cased, so " sql " selects SQL. A missing type becomes
			// "", and valueOf rejects it, which makes load return null.
			type = SchemeFactoryType.valueOf(properties.getProperty("type", "").trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			log.error(about + ": type=" + properties.getProperty("type") + " in " + configFile + " is not one of "
					+ Predicate.list());
			return null;
		}
		boolean reload = aScheme != null;
		// A scheme is created only on a first load, so a reload keeps the class the scheme already
		// has. A DynamicScheme receives its cache size, with 0 passed as the default.
		if (!reload) {
			aScheme = (type == SchemeFactoryType.DYNAMIC)
					? new DynamicScheme(skosManager, about, Util.string2int(properties.getProperty("cachesize"), 0))
					: new ConceptScheme(skosManager, about);
		}
		for (String key : properties.stringPropertyNames()) {
			// A key such as "title-en" gives a title in the language "en".
			if (key.startsWith("title-")) {
				aScheme.putTitle(properties.getProperty(key), null, key.substring("title-".length()), null);
			}
		}
		// Missing keys give null, so on a reload they also clear values that were set before.
		aScheme.setApplication(properties.getProperty("application"));
		aScheme.setNamespace(properties.getProperty("namespace"));
		aScheme.setPrefixToRemove(properties.getProperty("prefix"));

		Map<String, String> notationsDefinitions = new HashMap<String, String>();
		Map<String, String> notationsSearchDefinitions = new HashMap<String, String>();
		String notations = properties.getProperty("notations");
		if (notations != null) {
			// For example, "notations=nis, postal" gives the codes "nis" and "postal". The
			// property named by each code is its definition, and "<code>.find" is its search
			// definition.
			for (String code : notations.split(",")) {
				code = code.trim();
				if (code.isEmpty()) {
					continue;
				}
				if (properties.getProperty(code) != null) {
					notationsDefinitions.put(code, properties.getProperty(code));
				}
				if (properties.getProperty(code + ".find") != null) {
					notationsSearchDefinitions.put(code, properties.getProperty(code + ".find"));
				}
				if (!reload) {
					// The constructor is called only for its effect, and its result is not kept.
					// On a reload the notation schemes already attached are kept, so none are
					// created again.
					new NotationScheme(skosManager, code, aScheme);
				}
			}
		}

		// These are called with false before the load and with true after preLoadFinished, so they
		// span the whole load.
		aScheme.setLoadTime(false);
		aScheme.setMemorySpace(false);
		// The concepts are copied first and removed one by one through removeConcept, so their
		// aliases and notation index entries are removed along with them.
		if (reload && type != SchemeFactoryType.XML && aScheme.getConceptMap() != null) {
			// the source fills the scheme anew, as on a first load (XmlSource replaces the concepts itself)
			for (Concept aConcept : new LinkedList<Concept>(aScheme.getConceptMap().values())) {
				aScheme.removeConcept(aConcept);
			}
		}
		try {
			switch (type) {
			case XML:
				XmlSource.load(skosManager, type, aScheme, properties, configFile, reload);
				break;
			case SQL:
				SqlSource.load(properties, aScheme, configFile, notationsDefinitions, reload);
				break;
			case DYNAMIC:
				((DynamicScheme) aScheme).initSQL(properties, configFile, notationsDefinitions,
						notationsSearchDefinitions);
				break;
			case SPARQL:
				SparqlSource.load(properties, aScheme, configFile, notationsDefinitions);
				break;
			case TEXT:
				loadText(aScheme, configFile);
				break;
			case FILES:
				FilesSource.load(aScheme, properties, configFile, notationsDefinitions);
				break;
			case ENUM:
				EnumSource.load(aScheme, properties, configFile, notationsDefinitions);
				break;
			}
		} catch (RuntimeException e) {
			String message = about + ": loading from " + configFile + " failed: " + e.toString();
			log.error(message, e);
			aScheme.getErrors().add(message);
		}
		// This runs even after a failure, so that relations are cleaned and aliases, notations and
		// inverse relations are mapped over the concepts that did load.
		aScheme.preLoadFinished();
		aScheme.setLoadTime(true);
		aScheme.setMemorySpace(true);
		log.info(about + " loaded: " + aScheme.getSize() + " concepts in " + aScheme.getLoadTime() + " ms");
		return aScheme;
	}

	//================================================================ TEXT

	/** The relation tables of a TEXT scheme, their column and the Concept method that puts one. */
	private static final String[][] textRelations = {
			{ SqlSource.parentsTable, "broader", "putBroader" },
			{ SqlSource.relatedTable, "related", "putRelated" },
			{ SqlSource.broadMatchTable, "broadmatch", "putBroadMatch" },
			{ SqlSource.relatedMatchTable, "relatedmatch", "putRelatedMatch" },
			{ SqlSource.exactMatchTable, "exactmatch", "putExactMatch" },
			{ SqlSource.closeMatchTable, "closematch", "putCloseMatch" } };

	/**
	 * Load a scheme from the tab-delimited tables &lt;config without extension&gt;-&lt;table&gt;.txt,
	 * with the tables and columns of the SQL queries of SqlSource. A missing table is skipped.
	 */
	private static void loadText(ConceptScheme aScheme, String configFile) {
		// Only an extension made of letters and digits is removed: "cfg/geo.cfg" becomes
		// "cfg/geo".
		String rootFileName = configFile.replaceFirst("\\.[a-zA-Z0-9]*$", "");

		TextTable table = new TextTable(aScheme, rootFileName, SqlSource.namesTable);
		// The names table is read first because its rows create concepts. The alias, alternate and
		// relation tables only refer to concepts that already exist.
		for (HashMap<String, String> row = table.readRow(); row != null; row = table.readRow()) {
			Concept entry = textConcept(aScheme, table, row, true);
			if (entry == null) {
				continue;
			}
			Status status = toStatus(row.get("status"), null);
			TermFormat format = toFormat(row.get("format"), null);
			String source = row.get("source");
			// The unsuffixed columns use the row's "lang" column, or "" when it is missing.
			putTextTerms(entry, row.getOrDefault("lang", ""), row, "", format, source, status);
			for (Term nameLang : aScheme.getTitle()) {
				String lang = nameLang.getLang();
				// For each title language, for example "en", the columns "label-en", "note-en" and
				// so on are read. Their format, source and status fall back to the row's
				// unsuffixed values.
				putTextTerms(entry, lang, row, "-" + lang, toFormat(row.get("format-" + lang), format),
						row.getOrDefault("source-" + lang, source), toStatus(row.get("status-" + lang), status));
			}
		}
		table.close();

		table = new TextTable(aScheme, rootFileName, SqlSource.aliassesTable);
		for (HashMap<String, String> row = table.readRow(); row != null; row = table.readRow()) {
			Concept entry = textConcept(aScheme, table, row, false);
			// The alias is stored under the concept's normalised about, both in the scheme's alias
			// map and in the concept's alias list.
			if (entry != null && textField(aScheme, table, row, "alias") != null) {
				aScheme.putAlias(row.get("alias"), entry.getAbout());
			}
		}
		table.close();

		table = new TextTable(aScheme, rootFileName, SqlSource.altTable);
		for (HashMap<String, String> row = table.readRow(); row != null; row = table.readRow()) {
			Concept entry = textConcept(aScheme, table, row, false);
			if (entry != null && textField(aScheme, table, row, "alternate") != null) {
				entry.putAltLabel(row.getOrDefault("lang", ""), toFormat(row.get("format"), null), row.get("alternate"),
						row.get("source"), toStatus(row.get("status"), null));
			}
		}
		table.close();

		table = new TextTable(aScheme, rootFileName, SqlSource.notesTable);
		for (HashMap<String, String> row = table.readRow(); row != null; row = table.readRow()) {
			Concept entry = textConcept(aScheme, table, row, true);
			if (entry == null) {
				continue;
			}
			String aLang = row.getOrDefault("lang", "");
			Status status = toStatus(row.get("status"), null);
			TermFormat format = toFormat(row.get("format"), null);
			String note = row.get("note");
			// A qualifier such as " Definition " is passed on as "definition". The
			// language-suffixed notes that follow are always stored as scope notes.
			String qualifier = row.getOrDefault("qual", "").trim().toLowerCase();
			if (note != null && !note.isEmpty()) {
				SqlSource.putNote(entry, qualifier, aLang, format, note, status);
			}
			for (Term nameLang : aScheme.getTitle()) {
				String lang = nameLang.getLang();
				note = row.get("note-" + lang);
				if (note != null && !note.isEmpty()) {
					entry.putScopeNote(lang, toFormat(row.get("format-" + lang), format), note,
							toStatus(row.get("status-" + lang), status));
				}
			}
		}
		table.close();

		for (String[] relation : textRelations) {
			table = new TextTable(aScheme, rootFileName, relation[0]);
			try {
				// The put method is looked up by its name from the third column of textRelations,
				// with the parameters (String, Status, String).
				Method putRelation = Concept.class.getMethod(relation[2], String.class, Status.class, String.class);
				// broader and related are the relations inside the scheme; the match relations may
				// point to other schemes.
				boolean local = "broader".equals(relation[1]) || "related".equals(relation[1]);
				for (HashMap<String, String> row = table.readRow(); row != null; row = table.readRow()) {
					Concept entry = textConcept(aScheme, table, row, false);
					String target = (entry == null) ? null : textField(aScheme, table, row, relation[1]);
					if (target == null) {
						continue;
					}
					target = SqlSource.removePrefix(aScheme, target);
					// For a relation inside the scheme, a target written as a handle loses its
					// scheme part. In scheme "geo", the target "geo_paris" becomes "paris".
					if (local && target.startsWith(aScheme.getAbout() + '_')) {
						target = target.substring(aScheme.getAbout().length() + 1);
					}
					putRelation.invoke(entry, target, toStatus(row.get("status"), null), row.get("qual"));
				}
			} catch (ReflectiveOperationException e) {
				log.error(relation[1] + ": unknown relation", e);
			} finally {
				table.close();
			}
		}
	}

	/**
	 * @return the concept of the about of the row, created if asked, else null with the error reported
	 */
	private static Concept textConcept(ConceptScheme aScheme, TextTable table, HashMap<String, String> row,
			boolean create) {
		String about = textField(aScheme, table, row, "about");
		if (about == null) {
			return null;
		}
		about = SqlSource.removePrefix(aScheme, about);
		// A row that refers to an alias finds the concept the alias points to, because getConcept
		// resolves aliases.
		Concept entry = aScheme.getConcept(about);
		if (entry == null && create) {
			// Concept.ensure only builds the concept; putConcept is the call that stores it in the
			// scheme under its about.
			entry = aScheme.putConcept(about, Concept.ensure(aScheme, about));
		} else if (entry == null) {
			String message = aScheme.getAbout() + '_' + about + " does not exist. Referred in " + table.textFileName;
			log.error(message);
			aScheme.getErrors().add(message);
		}
		return entry;
	}

	/**
	 * @return the value of a column of the row, null when empty; a missing column is reported
	 */
	private static String textField(ConceptScheme aScheme, TextTable table, HashMap<String, String> row, String field) {
		String value = row.get(field);
		// A column that is missing from the headers is reported. A column that is present but
		// empty just gives null, without any report.
		if (value == null && !Arrays.asList(table.headers).contains(field)) {
			table.missingField(aScheme, field);
		}
		return (value == null || value.isEmpty()) ? null : value;
	}

	/** Put the label, note, icon and url of the columns with that suffix that are not empty. */
	private static void putTextTerms(Concept entry, String language, HashMap<String, String> row, String suffix,
			TermFormat format, String source, Status status) {
		// Empty cells are skipped, so they never overwrite a value that is already set.
		String value = row.get("label" + suffix);
		if (value != null && !value.isEmpty()) {
			entry.putPrefLabel(language, format, value, source, status);
		}
		value = row.get("note" + suffix);
		if (value != null && !value.isEmpty()) {
			entry.putScopeNote(language, format, value, status);
		}
		value = row.get("icon" + suffix);
		if (value != null && !value.isEmpty()) {
			entry.putIcon(language, value);
		}
		value = row.get("url" + suffix);
		if (value != null && !value.isEmpty()) {
			entry.putUrl(language, value);
		}
	}

	/** A value that names no Status is ignored, as the SQL loader does (TEXT and SPARQL). */
	static Status toStatus(String value, Status defaultStatus) {
		try {
			// A missing, empty or unknown value gives the default. valueOf is case-sensitive, so
			// the value must match a constant's name exactly.
			return (value == null || value.isEmpty()) ? defaultStatus : Status.valueOf(value);
		} catch (IllegalArgumentException e) {
			return defaultStatus;
		}
	}

	/**
	 * A missing, empty or unknown format gives the default in the same way.
	 */
	static TermFormat toFormat(String value, TermFormat defaultFormat) {
		try {
			return (value == null || value.isEmpty()) ? defaultFormat : TermFormat.valueOf(value);
		} catch (IllegalArgumentException e) {
			return defaultFormat;
		}
	}
}
