/*
 * Gives named SPARQL pools, each configured by its own properties file. getSparqlConnection first
 * returns a pool already held in openedPools under the trimmed name. Otherwise it reads
 * name-pool.cfg from the config file's directory, copies its keys into the fields, and builds a
 * SPARQLRepository on the configured url. getSparqlPool only looks up a pool that already exists.
 */
package be.ralvatix.skos.core;

import be.ralvatix.util.RunCommand;
import be.ralvatix.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.openrdf.repository.sparql.SPARQLRepository;

/**
 * @see ConnectionPool for documentation on the configuration file
 *
 */
public class SparqlPool extends ConnectionPool {

	private static Logger log = Logger.getLogger(SparqlPool.class);
	String dbURL=null;
	String dbUsername=null;
	String dbPassword=null;
	/**
	 * Used when the pool file has no "validation" key.
	 */
	String validationQuery="SELECT ?s ?o ?p WHERE {?s ?o ?p} LIMIT 1";
	int maxConnections = 30;
	/**
	 * These three defaults are passed as fallbacks to Util.string2int for the maxconnections,
	 * maxwait and maxidle keys.
	 */
	int maxWait = 15000;
	int maxIdle = -1;
	SPARQLRepository repository = null;

	/**
	 * @param name String
	 * @return SparqlPool
	 */
	public static SparqlPool getSparqlPool(String name) {
		// Uses the name exactly as given, while getSparqlConnection trims it first, so a padded
		// name can miss a pool opened by that method.
		return (SparqlPool) openedPools.get(name);
	}
	/**
	 * Collect the configuration values from the file name-pool.cfg
	 * located in the same directory as configFile.
	 * @param configFile	String a file in the directory of the pool configuration
	 * @param name	String the name of the pool
	 * @return	SparqlPool	the already opened or newly created SparqlPool, null if the configuration cannot be read
	 */

	public static synchronized SparqlPool getSparqlConnection(String configFile, String name) {
		// Trimming first makes " thes " and "thes" find the same cache entry.
		name = name.trim();
		if (openedPools.containsKey(name)) {
			return (SparqlPool) openedPools.get(name);
		}
		String poolConfig = configFile;
		SparqlPool pool=null;
		FileInputStream is=null; 
		try {
			// The canonical parent makes relative paths work: with configFile "/etc/app/main.cfg"
			// and name "thes", the result is "/etc/app/thes-pool.cfg".
			poolConfig = new File(configFile).getCanonicalFile().getParent()+File.separator+name+"-pool.cfg";
			is = new FileInputStream(poolConfig);
			pool = new SparqlPool();
			pool.properties=new Properties();
			pool.properties.load(is);
		} catch (FileNotFoundException e) {
			log.error("Read SparQL connection configuration from pool "+name+" in "+poolConfig+": "+e.toString());
		} catch (IOException e) {
			log.error("Read SparQL connection configuration from pool "+name+" in "+poolConfig+": "+e.toString());
		}
		// Runs on both the success path and the failure path; is is still null when the file could
		// not be opened.
		RunCommand.closeAble(is, "configuration for pool "+name+" in "+poolConfig);
		// pool is created only after the stream opens, so it stays null when the path cannot be
		// resolved or the file cannot be opened.
		if (pool == null) {return null;}
		pool.validationQuery = pool.properties.getProperty("validation",pool.validationQuery);
		pool.dbURL=pool.properties.getProperty("url");
		pool.dbUsername=pool.properties.getProperty("username");
		pool.dbPassword=pool.properties.getProperty("password");
		pool.maxConnections=Util.string2int(pool.properties.getProperty("maxconnections"), pool.maxConnections);
		pool.maxWait=Util.string2int(pool.properties.getProperty("maxwait"), pool.maxWait);
		pool.maxIdle=Util.string2int(pool.properties.getProperty("maxidle"), pool.maxIdle);
		// The name is set only after all settings are read.
		pool.setName(name);
		pool.repository = new SPARQLRepository(pool.dbURL);
		// no authentication, no storing
		return pool;
	}

	/**
	 * @param query String
	 * @return Map
	 */
	@Override
	public Map<String, String> evalMap(String query) {
		return new HashMap<String,String>();
	}

	public String getUrl() {
		return dbURL;
	}
	public void setUrl(String dbURL) {
		this.dbURL = dbURL;
	}
	public String getUsername() {
		return dbUsername;
	}
	public void setUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}
	public String getPassword() {
		return dbPassword;
	}
	public void setPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}
	public String getValidationQuery() {
		return validationQuery;
	}
	public void setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
	}
	public int getMaxConnections() {
		return maxConnections;
	}
	public void setMaxConnections(int maxConnections) {
		this.maxConnections = maxConnections;
	}
	public int getMaxWait() {
		return maxWait;
	}
	public void setMaxWait(int maxWait) {
		this.maxWait = maxWait;
	}
	public int getMaxIdle() {
		return maxIdle;
	}
	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}
	public SPARQLRepository getRepository() {
		return repository;
	}
	public void setRepository(SPARQLRepository repository) {
		this.repository = repository;
	}


}
