package com.zaldetra.mainview.dataserver;

/**
 * Names of configuration XML elements and attributes, plus time unit factors.
 */
public final class Constants
{
	public static final String	CONFIG				= "config";				// Top level XML node 
	public static final String	ADDONLIST			= "addons";				// List of add-ons needed for the configuration
	public static final String 	ADDON				= "addon";				// Add-on XML element, specifies one addon
	public static final String	HOSTLIST			= "hosts";				// List of hosts in the configuration
	public static final String	HOST				= "host";				// Host XML element, specifies one host
	public static final String	EXPORT				= "export";				// export configuration element 
	public static final String	TARGETLIST			= "targets";			// List of targets in the configuration
	public static final String	TARGET				= "target";				// Target XML element, specifies one target
	public static final String	PRODUCT				= "product";			// product XML element within Target XML element, specifies one product
	public static final String	FIELD				= "field";				// XML element to specify field name (e.g., for wildcard definitions) 
	public static final String	VIEW				= "view";				// view XML element within product XML element, specifies one view
	public static final String	REQUEST				= "request";			// request XML element within view XML element, specifies one row request 
	public static final String	SCHEDULELIST		= "schedules";			// List of schedules in the configuration - top level
	public static final String	SCHEDULE			= "schedule";			// Schedule XML element, specifies one schedule
	public static final String  HEARTBEAT			= "heartbeat";			// List of heartbeat parameters
	/**
	 * Clock uses this host name to pick the timeDelta for host time.
	 */
	public static final String  CLOCKMASTER			= "clock-master";		// Points to the host name for time sync
	public static final String 	ADDRESS				= "address";			// values for required XML attributes
	public static final String 	PORT				= "port";
	public static final String 	NAME				= "name";
	public static final String 	CONTEXT				= "context";
	public static final String  SERVER				= "server";
	public static final String  SYSTEM				= "system";		// Which system to start NetView for
	public static final String	DESCRIPTION			= "description";
	public static final String	INTERVAL			= "interval";
	public static final String	LASTRECORDED		= "last-recorded";
	public static final String	MINROWS				= "minrows";
	public static final String	SCHEDULEATTR		= "schedule";
	public static final String	DAYS				= "DAYS";
	public static final String	EARLIEST			= "earliest";
	public static final String	LATEST				= "latest";
	public static final String	HDR1				= "hdr1";
	public static final String	HDR2				= "hdr2";
	public static final String  EXPORTDIR			= "ExportDir";
	/**
	 * 60 s × 1000 ms; together with MINPERDAY, 60000 × 1440 = 86,400,000 ms per day.
	 */
	public final static long 	MSPERMIN			= 60000L;
	public final static long 	MINPERDAY			= 1440L;
	
	// No one should try to instantiate this class
	private Constants()	{	}

}
