/*
 * Adapts several logging back ends to one small interface of level-filtered debug, info, warn and
 * error calls. The static factory picks the adapter: an existing wrapper comes back unchanged, a
 * PrintStream gets the nested PrintLogger, and any other logger is recognised by class name along
 * its superclass and interface chain, trying SLF4J, then Log4j, then java.util.logging.
 */
package com.zaldetra.mainview.nvbapi;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;

/**
 * <b>Base class for the others. Provides a static factory method.</b>
 *
 */
public abstract class LogWrapper {
	private static final DateFormat DF = new SimpleDateFormat("HH:mm:ss ");
	
	/**
	 * @param logger to decipher
	 * @return a wrapper
	 */
	public static LogWrapper logWrapperFactory(Object logger) {
		if(logger instanceof LogWrapper) {
			return (LogWrapper) logger;
		}
		if(logger instanceof PrintStream) {
			return new PrintLogger((PrintStream) logger);
		}
		// A null logger passes neither instanceof test above, so this call throws
		// NullPointerException; a class matching none of the names below ends in AssertionError.
		String name = logger.getClass().getName();
		// avoid imports specific to Log4j, jdk1.4 and SLF4J use the class name instead of instanceof
		if(findMatch(logger, "org.slf4j.Logger")) {
			return new Slf4jLogWrapper(logger);
		}
		if(findMatch(logger, "org.apache.log4j.Category")) {
			return new Log4jLogWrapper(logger);
		}
		if(findMatch(logger, "java.util.logging.Logger")) {
			return new Jdk14LogWrapper(logger);
		}
		throw new AssertionError("Logger may not be of class "+name);
	}
	private static boolean findMatch(Object logger, String className) {
		return findMatch(logger.getClass(), className);
	}
	/**
	 * Walks each superclass and recurses into its interfaces, which reaches their superinterfaces
	 * the same way, so a match anywhere in the type hierarchy counts.
	 */
	private static boolean findMatch(Class<?> type, String className) {
		for(Class<?> c=type; c!=null; c=c.getSuperclass()) {
			if (c.getName().equals(className)) {
				return true;
			}
			for (Class<?> i : c.getInterfaces()) { // and the interfaces these extend
				if (findMatch(i, className)) {
					return true;
				}
			}
		}
		return false;
	}

	public abstract void setLevel(Level l);

	public abstract void debug(String message);

	public abstract void info(String message);

	public abstract void warn(String message);

	public abstract void error(String message);

	public abstract void error(String message, Exception e);
	
	/**
	 * A logger class that writes to a PrintStream.
	 * 
	 * 
	 */
	public static class PrintLogger extends LogWrapper {
		private PrintStream out;
		/**
		 * Starts at WARNING, so debug and info output is dropped until setLevel lowers it.
		 */
		private int level = Level.WARNING.intValue();
		
		public PrintLogger(PrintStream printStream) {
			this.out = printStream;
		}
		
		public void setLevel(Level l) {
			this.level = l.intValue();
		}
		/**
		 * Prints the time-stamped message only when the call's level is at or above the set one;
		 * for example, info (800) against WARNING (900) is dropped. Returns whether it printed.
		 */
		private boolean log(int threshold, String message) {
			if(threshold<level) return false;
			
			out.print(DF.format(new Date()));
			out.println(message);
			
			return true;
		}
		
		public void debug(String message) {
			log(Level.FINE.intValue(), message);
		}
		public void error(String message) {
			log(Level.SEVERE.intValue(), message);
		}
		public void error(String message, Exception e) {
			// The stack trace follows only when the message itself was printed.
			if(log(Level.SEVERE.intValue(), message)) {
				out.println(e.getMessage());
				e.printStackTrace(out);
			}
		}
		public void info(String message) {
			log(Level.INFO.intValue(), message);
		}
		public void warn(String message) {
			log(Level.WARNING.intValue(), message);
		}
	}
}
