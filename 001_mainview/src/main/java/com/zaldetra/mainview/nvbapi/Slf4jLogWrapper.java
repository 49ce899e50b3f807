/*
 * Adapts an SLF4J Logger to `LogWrapper`. It adds its own threshold, expressed in
 * `java.util.logging` level values, in front of SLF4J's filtering.
 */
package com.zaldetra.mainview.nvbapi;

import java.util.logging.Level;

import org.slf4j.Logger;

public class Slf4jLogWrapper extends LogWrapper
{
	private Logger log;
	/**
	 * The default of FINEST lets every message through.
	 */
	private int level = Level.FINEST.intValue();
	
	public Slf4jLogWrapper(Object logger)
	{
		// An argument that is not an SLF4J Logger fails here with ClassCastException.
		log = (Logger) logger;
	}
	
	@Override
	public void setLevel(Level l)
	{
		level = l.intValue();
	}
	
	@Override
	public void debug(String message)
	{
		// A message passes only when the threshold is at or below the mapped level. For example,
		// `setLevel(INFO)` (800) blocks debug (FINE, 500) but allows info.
		if (level <= Level.FINE.intValue())
			log.debug(message);
	}

	@Override
	public void info(String message)
	{
		if (level <= Level.INFO.intValue())
			log.info(message);
	}

	@Override
	public void warn(String message)
	{
		if (level <= Level.WARNING.intValue())
			log.warn(message);
	}

	@Override
	public void error(String message)
	{
		if (level <= Level.SEVERE.intValue())
			log.error(message);
	}

	@Override
	public void error(String message, Exception e)
	{
		if (level <= Level.SEVERE.intValue())
			log.error(message, e);
	}
}
