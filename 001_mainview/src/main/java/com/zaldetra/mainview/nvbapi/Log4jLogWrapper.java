package com.zaldetra.mainview.nvbapi;

import java.util.logging.Level;

import org.apache.log4j.Category;

/**
 * A logger wrapper around a Log4j {@code Category}. It converts from
 * {@code java.util.logging} levels to Log4J calls.
 * <p>
 * Levels map to log4j calls:
 * <ul>
 * <li>{@code FINE} == {@code debug}</li>
 * <li>{@code INFO} == {@code info}</li>
 * <li>{@code WARNING} == {@code warn}</li>
 * <li>{@code SEVERE} == {@code error}</li>
 * </ul>
 * </p>
 *
 */
public class Log4jLogWrapper extends LogWrapper {

	/** The logger wrapped during construction. */
	private final Category log;
	/** A cached version of the log level used to perform checks. */
	private int level = Level.FINEST.intValue();

	/**
	 * Wraps the given {@code log4j} {@code Category}.
	 *
	 * @param logger the {@code Category} to wrap.
	 */
	public Log4jLogWrapper(Object logger) {
		// Anything other than a log4j Category fails here with ClassCastException.
		this.log = (Category) logger;
	}

	/**
	 * Re-sets the level for this instance.
	 *
	 * @param l the <code>Level</code> to set this <code>Log4jLogWrapper</code>
	 *            to.
	 */
	public void setLevel(Level l) {
		// Calls below this level are dropped before log4j sees them, and log4j's own level still
		// applies. Example: INFO (800) drops debug, which maps to FINE (500).
		this.level = l.intValue();
	}
	public void debug(String message) {
		if(level<= Level.FINE.intValue()) {
			log.debug(message);
		}
	}
	public void info(String message) {
		if(level<= Level.INFO.intValue())
			log.info(message);
	}
	public void warn(String message) {
		if(level<= Level.WARNING.intValue())
			log.warn(message);
	}
	public void error(String message) {
		if(level<= Level.SEVERE.intValue())
			log.error(message);
	}
	public void error(String message, Exception e) {
		if(level<= Level.SEVERE.intValue())
			log.error(message, e);
	}
}
