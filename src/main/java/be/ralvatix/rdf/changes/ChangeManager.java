package be.ralvatix.rdf.changes;

import be.ralvatix.skos.core.SchemeFactory;
import be.ralvatix.skos.core.SchemeInterface;
import be.ralvatix.skos.core.SkosManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Manages change assertions on SKOS statements, with an LRU cache of statements.
 */

public class ChangeManager  {
	public static final String changeConfiguration = "changeAssertions";
	private static Logger  log=Logger.getLogger(SkosStatement.class);
	
	//LRU cache
	private final float hashTableLoadFactor = 0.75f;
	protected int cacheSize = 0; 
	

	private SkosManager skosManager;

	/**
	 * Use LinkedHashMap class for the cached data, which supports precisely the LRU algorithm by maintaining an internal ordering of its entries.
	 * When the size goes over the maximum allowed size, the eldest entry is removed*/
	private LinkedHashMap<Long,SkosStatement> entries = null;

	private Properties  properties = null;

	/**
	 * Loads the change assertions configuration file.
	 * @param skosManager
	 */
	public ChangeManager(SkosManager skosManager) {
		this.skosManager = skosManager;
		loadConfigFile();
	}
	
	private void loadConfigFile() {
		String configFile = new StringBuilder(skosManager.getConfigDirectory()).
				append(changeConfiguration).
				append(".cfg").toString();
		log.debug(new StringBuilder ("Assertion source configuration: ").
				append(configFile).toString());
		properties = SchemeFactory.readPropertyFile(configFile);
	}
	

	public SkosStatement getStatement(long ID) {
		SkosStatement result = null;
		// the cache exists only once setCacheSize has been called
		if (entries != null) result = entries.get(ID);
		if (result != null) return result;
		return readStatement(ID);
	}
	
	/**
	 * Loads the statement identified by ID.
	 * 
	 * @param ID identifier of the statement.
	 * @return the statement, currently always null.
	 */
	SkosStatement readStatement(long ID) {
		return null;
	}

	public synchronized void setCacheSize(final int newCacheSize) {
		if (newCacheSize > cacheSize) {
			this.cacheSize = newCacheSize;
			// Specify the initial capacity
			int hashTableCapacity = (int)Math.ceil((float)cacheSize / hashTableLoadFactor) + 1;
			LinkedHashMap<Long,SkosStatement> newEntries = new LinkedHashMap<Long,SkosStatement>(hashTableCapacity, hashTableLoadFactor, true) {
				private static final long serialVersionUID = 1L;
				// (an anonymous inner class)
				protected boolean removeEldestEntry(Map.Entry<Long, SkosStatement> eldest) {
					if (this.size() > cacheSize) {
						//Get the object that will be removed 
						SkosStatement eldestStmt = eldest.getValue();
						if (eldestStmt != null) {
							removeMappings(eldestStmt);
						}
						return true;
					} else {
						return false;
					}
				}
			};
			if (entries != null) {
				newEntries.putAll(entries);
			}
			entries = newEntries;
		}
	}

	//Discard the cache and create a new one of the given size
	public synchronized void setRenewedCacheSize(final int cacheSize) {
		entries = null;
		this.cacheSize = -1;
		//Create a non-synchronized cache using a LinkedHashMap
		this.setCacheSize(cacheSize);
	}

	protected void removeMappings(SkosStatement aStatement) {
	}

	public SkosManager getSkosManager() {
		return skosManager;
	}

	public void setSkosManager(SkosManager skosManager) {
		this.skosManager = skosManager;
	}
	
	/**
	 * @param aScheme null means all skos triples
	 * @return nb of merged statements, currently always 0
	 */
	public long mergeRdfStatements(SchemeInterface aScheme) {
		return 0;
	}
	
}
