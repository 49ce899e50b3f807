package com.zaldetra.mainview.nvbapi;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A logger wrapper around a {@code java.util.logging.Logger}.
 * <p>
 * Levels map to the logger's levels:
 * <ul>
 * <li>{@code debug} == {@code FINE}</li>
 * <li>{@code info} == {@code INFO}</li>
 * <li>{@code warn} == {@code WARNING}</li>
 * <li>{@code error} == {@code SEVERE}</li>
 * </ul>
 * </p>
 *
 */
public class Jdk14LogWrapper extends LogWrapper {

	/** The logger wrapped during construction. */
	private final Logger log;
	/** A cached version of the log level used to perform checks. */
	private int level = Level.FINEST.intValue();

	/**
	 * Wraps the given {@code java.util.logging.Logger}.
	 *
	 * @param logger the {@code Logger} to wrap.
	 */
	public Jdk14LogWrapper(Object logger) {
		this.log = (Logger) logger;
	}

	/**
	 * Re-sets the level for this instance.
	 *
	 * @param l the <code>Level</code> to set this <code>Jdk14LogWrapper</code>
	 *            to.
	 */
	public void setLevel(Level l) {
		this.level = l.intValue();
	}
	public void debug(String message) {
		if(level<= Level.FINE.intValue())
			log.fine(message);
	}
	public void info(String message) {
		if(level<= Level.INFO.intValue())
			log.info(message);
	}
	public void warn(String message) {
		if(level<= Level.WARNING.intValue())
			log.warning(message);
	}
	public void error(String message) {
		if(level<= Level.SEVERE.intValue())
			log.severe(message);
	}
	public void error(String message, Exception e) {
		if(level<= Level.SEVERE.intValue())
			log.log(Level.SEVERE, message, e);
	}
}
