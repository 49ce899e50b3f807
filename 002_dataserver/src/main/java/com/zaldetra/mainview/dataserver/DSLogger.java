package com.zaldetra.mainview.dataserver;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logger writing to a rotating file through DSFormatter and limiting the parent console handler to
 * WARNING.
 */
public class DSLogger extends Logger
{
	private static final String CRLF = "\r\n";				// end of line we use in the log file
	private static final String SPACER = " | TRACE | ";		// keeps stack trace in right column
	private static final String SPACER2 = " | TRACE | at ";	// ditto
	private static final String classHeader = "com.zaldetra.mainview.dataserver.";

    /** Issued before we send a request */
    public final static Level SEND = new DSLevel("Sending", 50);		

    /** Issued after receiving a response to a request */
    public final static Level RECEIVE = new DSLevel("Receiving", 51);		

    private FileHandler logHandler;		// Handler for the log file we write
    /**
     * Set up this logger with a rotating log file at the given path.
     */
    public DSLogger(String name, String logpath)
	{
		super(name, null);						// we don't use the resource bundle
		// An unnamed logger gets no file handler and leaves the parent handler alone.
		if (name == null) return;				// no handlers for an unnamed logger
        Logger parent = this.getParent();
        if (parent != null)
        {
        	Handler[] ph = parent.getHandlers();
        	if (ph.length > 0)
        		ph[0].setLevel(Level.WARNING);	// override the default console handler
        }
		try
		{
			// Create the log directory if needed
			int i = logpath.lastIndexOf(File.separator);
			File logdir = new File(logpath.substring(0, i));
			logdir.mkdirs();
			// Appends across restarts and rotates through 7 files of about 100,000 bytes each.
			logHandler = new FileHandler(logpath, 100000, 7, true);
			logHandler.setFormatter(new DSFormatter());
			this.addHandler(logHandler);
		} 
		catch (IOException e)
		{
			// Couldn't create the log file - go to the console
			System.err.println("Error initializing logging facility");
			e.printStackTrace();
		}
		catch (SecurityException e)
		{
			// Someone won't let us get a log
			e.printStackTrace();
		}
	}


	protected void close()
	{
		if (logHandler != null)
			logHandler.close();
	}
	/**
	 * Level names are case-insensitive; an unparsable name logs a warning and keeps the current
	 * level.
	 */
	protected void setLevel(String name)
	{
		Level ll = Level.WARNING;
		try
		{
			ll = Level.parse(name.toUpperCase());
		}
		catch (IllegalArgumentException e)
		{
			warning("Unable to parse level " + name);
			return;
		}
		
		setLevel(ll);
	}
	
    public static class DSLevel extends Level
    {
		public DSLevel(String name, int l) {super(name, l);}
    }

    /**
     * This class knows how to format a log message to our preferred style:
     * Date Time | Level | Message | method, followed by any exception trace
     */
	private class DSFormatter extends Formatter
	{
        /** Prepare the log record for output */
        @Override
		public String format(LogRecord record)
		{
        	StringBuffer rec = new StringBuffer(100);
        	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
        	rec.append(df.format(new Date(record.getMillis())));
        	rec.append(" | ");
        	rec.append(record.getLevel().getName());	// Actually returns the name of the level
        	rec.append(" | ");

        	// Put the message
        	String msg = record.getMessage();
		    for (int i=0; i<msg.length(); i++)
		    {
		        // Newlines are escaped so each record stays on one line.
		        if (msg.charAt(i) == '\n')
		        	rec.append("\\n");
		        else
		        	rec.append(msg.charAt(i));
		    }

        	String t = record.getSourceClassName();
		    // Class names in this package lose the package prefix to keep the column short.
		    if (t.startsWith(classHeader)) t = t.substring(classHeader.length());
		    t += '.' + record.getSourceMethodName();
		    if      (msg.equals("ENTRY"))
		    	rec.append(" TO ").append(t);
		    else if (msg.equals("RETURN"))
		    	rec.append(" FROM ").append(t);
		    rec.append(" | ").append(t);
		    rec.append(CRLF);

		    // See if we have an exception and log it if we do
            Throwable thrown = record.getThrown();
            if (thrown != null)
            {
                rec.append(SPACER);
    	    	rec.append(thrown.getClass().getName()).append(": ");
	    	    rec.append(thrown.getMessage()).append(CRLF);
	    	    StackTraceElement[] trace = thrown.getStackTrace();
	    	    int j = 0;						// counter for the number of DSM traces we have written
	    	    for (int i=0; i<trace.length; i++)
	    	    {
	    	            if (trace[i].getClassName().startsWith("com.zaldetra."))
	    	                    j++;
	    	            // Stops at the fourth com.zaldetra. frame, so at most three project frames
	    	            // appear, along with any other frames between them.
	    	            if (j > 3) break;		// only want to show three DS traces
	    	            rec.append(SPACER2);
	    	            rec.append(trace[i].toString()).append(CRLF);
	    	    }		
            }
        	return rec.toString();
		}
	}
}
