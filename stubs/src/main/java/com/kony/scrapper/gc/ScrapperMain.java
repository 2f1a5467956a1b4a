/*
 * Stand-in for outside code that cannot be had: the entry point of the generic
 * scrapper, which keeps the scrapper DSLs it has parsed in a static cache.
 */
package com.kony.scrapper.gc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Holds the parsed scrapper DSLs, keyed by DSL path.
 */
public class ScrapperMain {

	private static final Logger logger = Logger.getLogger(ScrapperMain.class);

	private static final Map<String, Object> dslHash = new ConcurrentHashMap<String, Object>();

	/**
	 * Empties the DSL cache, so that newly deployed DSLs are read again on
	 * their next use.
	 */
	public static void clearDSLHash() {
		int size = dslHash.size();
		dslHash.clear();
		if (logger.isDebugEnabled()) {
			logger.debug("Cleared " + size + " cached scrapper DSLs");
		}
	}
}
