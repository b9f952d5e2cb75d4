/*
 * Runs the full count of one IndexationCounter on its own thread, so counting every scheme does
 * not hold up the code that starts it, and logs when the count begins and ends.
 */
package be.ralvatix.skos.search;

import org.apache.log4j.Logger;

public class CountingThread extends Thread {
	private static Logger log = Logger.getLogger(CountingThread.class);
	IndexationCounter indexationCounter;

	public CountingThread (IndexationCounter anIndexationCounter) {
		// The thread name carries the application name; a null counter fails here with a
		// NullPointerException.
		super("Counting for application "+anIndexationCounter.getApplication());
		indexationCounter = anIndexationCounter ;
	}

	@Override
	public void run() {
		log.info("Counting thread started for "+indexationCounter.getApplication());
		indexationCounter.insureCounts();
		log.info("Counting done for "+indexationCounter.getApplication());
	}
}
