/*
 * Logs errors at SEVERE level to the java.util.logging logger named com.melnelor, with the stack
 * trace when a throwable is given.
 */
package com.melnelor.bdf.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Loggers {
	private static final Logger LOGGER = Logger.getLogger("com.melnelor");

	public static void error(Throwable e) {
		LOGGER.log(Level.SEVERE, e.getMessage(), e);
	}

	public static void error(String message) {
		LOGGER.severe(message);
	}
}
