package com.zaldetra.mainview.dataserver;

import bsh.EvalError;
import bsh.Interpreter;

import com.zaldetra.mainview.nvbapi.Conversation;
import com.zaldetra.mainview.nvbapi.Field;
import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.LiveConv;
import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.TabularView;
import com.zaldetra.mainview.nvbapi.View;
import com.zaldetra.mainview.nvbapi.ViewDefinition;
import com.zaldetra.mainview.nvbapi.ViewListener;
import com.zaldetra.mainview.nvbapi.XML;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * This thread class describes an established request to retrieve data from a
 * MainView server. It calculates when data becomes available, starts a timer
 * to take a sample, and then repeats that cycle.
 * 
 */
public class Monitor extends Thread {
	ViewDefinition vdef; // Definition of this view.

	// Request coordinates
	String contextName, systemName, serverName, productName, viewID;
	String zosSysName;
	String sysPlex;
	ServerWrapper sw = null;
	
	String qWhere;

	private final MonitorInterface mi; // The interface to the main object.

	// This singleton is used to synchronize a critical section.
	static final Object sampleSync = new Object();

	// Number of sample timers and tasks created.
	static int counter = 0;

	/** This is a timer objects to get the interval and host date and time */
	private ScheduledExecutorService timerInitTaskScheduler = Executors
			.newScheduledThreadPool(2);
	/**
	 * This two timer objects control the start and end of and sampling on a
	 * interval basis.
	 */
	private ScheduledExecutorService timerSampleTimerScheduler = Executors
			.newScheduledThreadPool(2);
	private ScheduledExecutorService timerSampleTaskScheduler = Executors
			.newScheduledThreadPool(2);

	private Runnable tickerInitTask;
	private Runnable tickerSampleTimer;
	private Runnable tickerSampleTask;

	private ScheduledFuture<?> tickerInitTaskHandle = null;
	private ScheduledFuture<?> tickerSampleTimerHandle = null;
	private ScheduledFuture<?> tickerSampleTaskHandle = null;
	
	/**
	 * Five minutes in ms. It is both the init retry period and the fuzz value.
	 */
	private static final int retryInterval = 300000;

	private int interval = 0; // How often to sample
	private String rtView = null;
	private boolean isInterval;
	private boolean current = false; // Current values have been retrieved
	private boolean posted = false; // The owner has told this thread to end
	private String localTime;


	/** This is the Date on host server */
	private String localDate = null;
	/**
	 * This holds the Z system's date and time, which in xml will be in the
	 * format of like below:
	 * 
	 * <remoteServer name="MVPSIM.SYSB.MAINVIEW AE.OMVTAF"
	 * type="Mainview/Performance Management" console="2" session="0"
	 * supportSSI="Y" sysType="HMV" local-date="2010-11-10" local-time="16:12"
	 * time-units="x864" version="6.5" rel="00" mod="00" />
	 * 
	 */
	private XML hostDateAndTimedata = null;

	/**
	 * This holds the time that current run via which interval and last sample
	 * time been calculated.
	 */
	private long endTime = 0;
	/**
	 * This holds the host's sample time up to seconds.
	 */
	private long hostSampleTime = 0;

	/** this indicate that whether data server is talking to SSI server/views or not */
	private String ssi = null;
	private String initSSI = null;

	private long lingerTime = 0;
	
	private final long fuzz; 

	private static final DateFormat timeFormatter = new SimpleDateFormat("HH:mm",MonitorInterface.loc);

	/**
	 * Constructor: mostly just create the thread.
	 * 
	 * @param us
	 *            A reference to the main object, with access to data structures
	 *            and logging.
	 * @param target
	 *            The element defining the target server.
	 * @param product
	 *            The element defining the product.
	 * @param view
	 *            The element defining the view that is requested.
	 */
	public Monitor(MonitorInterface us, XML target, XML product, XML view) {
		mi = us;

		// Reconstruct the hierarchy of the request from the XML elements
		contextName = target.getAttribute("context");
		systemName = target.getAttribute("system");
		serverName = target.getAttribute("server");
		productName = product.getAttribute("name");
		qWhere = view.getAttribute("QWHERE");

		vdef = new ViewDefinition(view.getAttribute("name"));
		// Try to find if a view definition has already been created for this
		// request. If so, use that one.
		for (ViewDefinition v : mi.getViews()) {
			if (v.getName().equals(vdef.getName())) {
				vdef = v;
				break;
			}
		}
		interval = view.getIntAttribute("interval");
		// realTimeView "Y" samples current data and "N" samples by interval. When the attribute is
		// absent, getAttribute returns null and the resulting NullPointerException selects
		// interval mode exactly when interval is 0. Any other value leaves isInterval false.
		try{
			rtView = view.getAttribute("realTimeView");		
			if (rtView.equals("Y")) {
				isInterval = false;
			} else if (rtView.equals("N")) {
				isInterval = true;
			}
		}catch(NullPointerException ex){
			//default logic
			isInterval = interval==0;
		}
			

		fuzz = retryInterval;
		viewID = contextName + '.' + systemName + '.' + productName + '.'
				+ vdef.getName(); // For convenience
		
		
		
	}
	
	public Monitor(MonitorInterface us, XML target, XML product, XML view,
			ServerWrapper serverWrapper) {
		mi = us;

		// Reconstruct the hierarchy of the request from the XML elements
		contextName = target.getAttribute("context");
		systemName = target.getAttribute("system");
		serverName = target.getAttribute("server");
		productName = product.getAttribute("name");
		qWhere = view.getAttribute("QWHERE");

		vdef = new ViewDefinition(view.getAttribute("name"));
		// Try to find if a view definition has already been created for this
		// request. If so, use that one.
		for (ViewDefinition v : mi.getViews()) {
			if (v.getName().equals(vdef.getName())) {
				vdef = v;
				break;
			}
		}
		interval = view.getIntAttribute("interval");
		
		try{
			rtView = view.getAttribute("realTimeView");		
			if (rtView.equals("Y")) {
				isInterval = false;
			} else if (rtView.equals("N")) {
				isInterval = true;
			}
		}catch(NullPointerException ex){
			//default logic
			isInterval = interval==0;
			if(Integer.valueOf(interval) == null) isInterval = true;
		}
					
		fuzz = retryInterval;
		viewID = contextName + '.' + systemName + '.' + productName + '.'
				+ vdef.getName(); // For convenience
		
		sw = serverWrapper;
	}
	boolean used;
	

	/**
	 * Flag to indicate whether the request has been marked for deletion.
	 * 
	 * @return True if not to be kept.
	 */
	public boolean getUsed() {
		return used;
	}

	/**
	 * Marks the request for deletion.
	 * 
	 * @param b
	 *            Setting this to true marks the request.
	 */
	public void setUsed(boolean b) {
		used = b;
	}

	/**
	 * Wake up.
	 */
	protected synchronized void post() {
		posted = true;
		notify(); // this causes the monitor thread to wake up and exit now.
	}

	/**
	 * Main method to execute the request. Schedules the init task, which finds
	 * the interval and last sample time and then starts the sample timer. The
	 * thread then waits until its owner wakes it to terminate, and releases
	 * the timers.
	 */
	public void run() {
		mi.getLog().finest("Start Monitor " + viewID);
		// Call to schedule the init task , runs every 5 minutes.
		tickerInitTask = new InitTask();
		// The first attempt starts at once and repeats every retryInterval (300000 ms, five
		// minutes) until InitTask succeeds and shuts the scheduler down.
		tickerInitTaskHandle = timerInitTaskScheduler.scheduleAtFixedRate(tickerInitTask, 0, retryInterval, TimeUnit.MILLISECONDS);
		// Wait until told to quit. That is the only reason this thread will be
		// woken.

		// this is this thread of a single monitor.
		try {
			synchronized (this) {
				// The loop re-checks posted so that a spurious wakeup cannot end the thread. Only
				// post() sets the flag.
				while (!posted)
					this.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Release allocated timers.
		
		mi.getLog().log(Level.INFO,"Deleting moniotr and canceling the related timers..." + contextName + "." + systemName + "."+ serverName + "." + productName + "." + vdef.getName());
		
		// The schedulers are shut down before their handles are cancelled, so no new tasks can be
		// queued while the running ones are interrupted.
		this.timerSampleTaskScheduler.shutdown();
		this.timerSampleTimerScheduler.shutdown();
		this.timerInitTaskScheduler.shutdown();
  		
		if(tickerSampleTaskHandle != null)
			tickerSampleTaskHandle.cancel(true);
		if(tickerSampleTimerHandle != null)
			tickerSampleTimerHandle.cancel(true);
		if(tickerInitTaskHandle != null)
			tickerInitTaskHandle.cancel(true);
		
	}
	
	public void retryInit (){
		if(tickerInitTask==null) return;
		if( !(tickerInitTask instanceof InitTask ) ) return;
		
		if(tickerInitTaskHandle != null)
			tickerInitTaskHandle.cancel(true);		
		// Cancels any pending init run and starts a new one immediately. It then repeats on the
		// same five-minute cycle.
		tickerInitTask = new InitTask();
		tickerInitTaskHandle = timerInitTaskScheduler.scheduleAtFixedRate(tickerInitTask, 0, retryInterval, TimeUnit.MILLISECONDS);
	}

	/**
	 * This task is run to calculate when data becomes available on the host.
	 */
	private class InitTask implements Runnable {

		// Runs until a sample time can be found. Temporary errors (host down)
		// can keep this task from completing; it is then run again.
		public void run() {
			Conversation conv = null;
			String sname = contextName +'.'+ systemName + '.'+ serverName+ '.'+ productName + '.' + vdef.getName();
			XML d = null;
			try {
				conv = connect();
				if (conv == null) {
					mi.getLog().warning("No server active for " + sname);
					return;
				}
				XML convAccess = conv.access(contextName, systemName, serverName, productName);
				ssi = convAccess.getAttribute("ssi");
				// Start a conversation with the host to read the view.
				conv.viewSet(vdef, false);
				conv.setRefreshOn();
				 
				// Fetch initial values from the host.
				d = conv.dataGet(Conversation.MAPPED, "1", "1");
				String loggedView = conv.extractSymbol("DBLOGVIEWER");
								
				conv.setRefreshOff();
				if (loggedView.trim().equalsIgnoreCase("YES")) {
					mi.getLog().warning("View  " + vdef.getName()
							   + " is a LOG view which is not supported by Data Server "+ sname);
					// A LOG view is never retried: the init scheduler is shut down for good.
					timerInitTaskScheduler.shutdown();
					return;
				}

				// All information is returned here.
				if (d.size() == 0 || d.getAttribute("numrows").equalsIgnoreCase("0")) {
					mi.getLog().warning("No data available for sample of "+ sname);
					return;
				}

				long time = convertTime(d,mi);
				long localTime = new Date().getTime();
				long targetTimeDifferences = time - localTime;
				long hostTimeDifferences = conv.getHost().timeDelta;
				long hostTargetTimeDifference = hostTimeDifferences - targetTimeDifferences;				
				// If this is an interval view, calculate the next sample time.
				if (isInterval) {
					interval = 0;
					String t1 = conv.extractSymbol("NtvlMins");
										
					// NtvlMins is read as hexadecimal, so "F" means 15 minutes and "3C" means 60.
					interval = Integer.valueOf(t1.trim(), 16);

					// Paranoia -- interval views are meant to be short.
					if (interval <= 1) {
						mi.getLog().warning("View " + sname+ " is not an interval view. Request ignored");
						return;
					}

					// Instead of setting the timezone, this gives the time the
					// old-fashioned way.
					time = convertTime(d,mi);
					if (time == 0) {
						hostTargetTimeDifference = 0; // no target time: the host clock
						time = new Date().getTime()+ conv.getHost().timeDelta- hostTargetTimeDifference;
					}

					// Determine whether some data is available a while ago.
					conv.setRefreshOn();
					// The view is read one full interval back. If the host returns no time, or a
					// time not earlier than the current one, no history exists yet and the init
					// task retries later.
					conv.timeSet(time - interval * Constants.MSPERMIN);
					d = conv.dataGet(Conversation.MAPPED, "1", "1");
					conv.setRefreshOff();
					endTime = convertTime(d,mi);

					if (endTime == 0 || endTime >= time) {
						mi.getLog().warning("No historical data currently available for " + sname);
						return;
					}
				} else {
					// Get current time
					endTime = convertTime(d,mi);
					// Round the time to an even value of the interval
					endTime = endTime - (endTime % (interval * Constants.MSPERMIN));

				}
				if (isInterval) {
					if (ssi != null && ssi.equalsIgnoreCase("y")) {
						// lingerTime is the whole-minute remainder of the current interval, with
						// seconds truncated. For a 15-minute interval at 10:07:40, modulo is 7
						// minutes and lingerTime is 8 minutes. The first SampleTimer then fires 9
						// minutes later, one minute after the interval closes.
						long modulo = time % (interval * Constants.MSPERMIN);
						lingerTime = (interval - (modulo / Constants.MSPERMIN)) * Constants.MSPERMIN;
						if (lingerTime < 0) {
							lingerTime = 0;
						}
						tickerSampleTimerHandle = timerSampleTimerScheduler.scheduleAtFixedRate(new SampleTimer(endTime, interval * Constants.MSPERMIN),
								lingerTime + Constants.MSPERMIN, interval * Constants.MSPERMIN,TimeUnit.MILLISECONDS);
						mi.getLog().info("Interval for " + sname + " is " + interval
								+ ", ends in " + ((lingerTime + Constants.MSPERMIN) / 1000)
								/ 60 + " Minutes");
					} else {
						tickerSampleTimerHandle = timerSampleTimerScheduler.scheduleAtFixedRate(new SampleTimer(endTime, interval * Constants.MSPERMIN),
								0, interval * Constants.MSPERMIN,TimeUnit.MILLISECONDS);
						mi.getLog().info("Interval for " + sname + " is " + interval+ ", ends at " + new java.util.Date( endTime- (conv.getHost().timeDelta - hostTargetTimeDifference)));
					}
				} else {
					// Schedule timer task on every interval points
					tickerSampleTimerHandle = timerSampleTimerScheduler.scheduleAtFixedRate(new SampleTimer(endTime, interval * Constants.MSPERMIN),
							0, interval * Constants.MSPERMIN,TimeUnit.MILLISECONDS);
					mi.getLog().info("Interval for " + sname + " is " + interval+ ", ends at " + new java.util.Date( endTime- (conv.getHost().timeDelta - hostTargetTimeDifference)));
				}
				// Shutting the init scheduler down ends the five-minute retries. Every early
				// return above leaves it running, so those cases are retried.
				if (!timerInitTaskScheduler.isShutdown()) {
					timerInitTaskScheduler.shutdown();
				}

			} catch (RejectedExecutionException rjE) {
				//happens when we shutdown the init task while it is running.. no need to do anything about it.				
			}catch(IOException e){
				// d may hold the result of the second, historical dataGet rather than the first.
				if(d != null && d.getAttribute("numrows").equalsIgnoreCase("0")  ){
					mi.getLog().log(Level.WARNING, "view " + vdef.getName() + " does not contain data...");
					return;
				}else
				{
					mi.getLog().log(Level.WARNING, "Unable to determine interval for view " + sname, e);
					return;
				}
			}
			catch (Exception e) {
				mi.getLog().log(Level.SEVERE, "server excption part" + sname, e);
			} finally {
				disconnect(conv);
			}
		}
	}// End of InitTask

	/**
	 * Connect to a host. This looks for the first active server.
	 * 
	 * @return A conversation ready for use.
	 */
	private Conversation connect() throws IOException {
		HostServer host = findHost();
		if (host == null) {
			return null;
		}

		// Make a connection to use.
		return host.conversationFactory();
	}

	/**
	 * Disconnect from a host.
	 * 
	 * @param conv
	 *            The connection to disconnect.
	 */
	private void disconnect(Conversation conv) {
		if (conv != null) {
			conv.close();
		}
	}

	/**
	 * Runs at the end of every interval and schedules a sample task for it.
	 */
	private class SampleTimer implements Runnable {
		private long intEnd;
		private long interval;
		private boolean sampleTaskHistoryRetrieval = true; 
				
		public SampleTimer(long intervalEnd, long interval) {
			intEnd = intervalEnd;
			this.interval = interval;
			counter++;
		}

		public void run() {
			long delay = 0;
			
			if (isInterval) {
				delay = 30000 + (long) (fuzz * Math.random());
			}
			// cancel(false) lets a sample that is already running finish. Only the most recently
			// scheduled SampleTask is held in the handle.
			if (tickerSampleTaskHandle != null)
				tickerSampleTaskHandle.cancel(false);
			tickerSampleTaskHandle = timerSampleTaskScheduler.schedule(
					new SampleTask(intEnd, sampleTaskHistoryRetrieval), 0,TimeUnit.MILLISECONDS);
			// Only the first SampleTask after init catches up on history. Later ones each cover
			// the next interval end, advanced by interval ms per tick.
			sampleTaskHistoryRetrieval = false;			
			intEnd += interval;
		}

	}

	/*
	 * This task is run to sample the host.
	 */

	public class SampleTask implements Runnable {
		private long intTime;
		private LiveConv conv = null;
		private boolean historyCatchUp = false;

		/**
		 * @param intervalEnd
		 *            The end of the interval to sample.
		 */
		public SampleTask(long intervalEnd) {
			intTime = intervalEnd;
			counter++;
		}

		/**
		 * @param intervalEnd
		 *            The end of the interval to sample.
		 * @param historyCatchUp
		 *            Whether to sample the history since the last recorded
		 *            time.
		 */
		public SampleTask(long intervalEnd, boolean historyCatchUp) {
			intTime = intervalEnd;
			this.historyCatchUp = historyCatchUp;
			counter++;
		}

		/**
		 * A single sample time and the exits to run for it.
		 */
		public class Sampling {
			protected long time; // Time to sample.
			// Parent fields/exit requested to run against this sample.
			protected Hashtable<String, Vector<String>> exits = new Hashtable<String, Vector<String>>(5);
			// List of fields to be sampled.
			protected Vector<XML> takenList = new Vector<XML>(5);
			// Max rows to use in the sample.
			protected int rowmax = 1;
			public boolean sampleRealTime = false;

			public Sampling(long t) {
				// Adding 30000 before the integer division rounds half up. With a one-minute unit,
				// 89,999 ms gives 60,000 and 90,000 gives 120,000. All samples for the same minute
				// therefore share one time value.
				time = (t + 30000) / Constants.MSPERMIN; // Round to nearest
				time *= Constants.MSPERMIN; // Convert to milliseconds
			}
		}

		public void run() {
			boolean found = false;
			XML target = null;
			// Search in the targets tree to find the right product element.
			XML targets = mi.getConfig().findElement("targets");
			for (int i = 0; i < targets.size(); i++) {
				target = targets.getElement(i);
				if (target.getAttribute("context").equals(contextName)
						&& target.getAttribute("system").equals(systemName)
						&& target.getAttribute("server").equals(serverName)) {
					found = true;
					break;
				}
			}
			XML product = null;
			if (found) {
				found = false;
				for (int i = 0; i < target.size(); i++) {
					product = target.getElement(i);
					if (product.getAttribute("name").equals(productName)) {
						found = true;
						break;
					}
				}
			}

			// Now scan in the view table for the matching view.
			XML view = null;
			if (found) {

				for (int i = 0; i < product.size(); i++) {
					XML v = product.getElement(i);
					if (v.getAttribute("name").equals(vdef.getName())) {
						view = v;

						break;
					}
				}
			}
			// The configuration is searched again on every run. Removing the view from the config
			// stops its samples while the timer keeps firing.
			if (view == null) {
				mi.getLog().warning("Requests for view " + viewID + "have been deleted"); 
				return;
			}
			// Sort samples as they are added
			Comparator<Sampling> sampleComp = new Comparator<Sampling>() {
				public int compare(Sampling o1, Sampling o2) {
					// Two Samplings with the same rounded time compare equal. The TreeSet then
					// holds at most one entry per minute, which insertSampling relies on.
					return (int) (o1.time - o2.time);
				}
			};
			TreeSet<Sampling> sampleList = new TreeSet<Sampling>(sampleComp);

			// Now examine the fields requested for this view.
			for (int i = 0; i < view.size(); i++) {
				XML fld = view.getElement(i);
				// Take a look at every field requested. Work out the time to
				// sample and the
				// list of exits requested for it.

				for (int j = 0; j < fld.size(); j++) {
					XML req = fld.getElement(j);
					// Requests may include exits scheduled to run at some later
					// time than the
					// current sample time. Evaluate requests to see if their
					// turn has arrived.
					long stime = 0;

					// Each request has its own try block, so one malformed request is logged
					// without dropping the other requests' samples.
					try {
						// This catch is in each iteration
						if (sw != null) {
							// Without a connected ServerWrapper, no Sampling is built, but
							// saveConfig and scheduleGC below still run.
							if (sw.isConnected()) {

								if (isInterval) {
									
									// For an SSI view, sampling extends past
									// the interval end into real time.
									
									long loopSampleEndTime;
									if( !(ssi!=null && ssi.equalsIgnoreCase("Y") ))
										loopSampleEndTime = intTime;
									else
										loopSampleEndTime = intTime+ lingerTime 
												+ interval * Constants.MSPERMIN;
									
									// Catch up on history unless the server got disconnected.
									if( !sw.serverGotDisconnected && historyCatchUp){
										// Find the last sample time, or create one way in the past.
										String lastRec = req.getAttribute("last-recorded");
										// With no usable last-recorded time, catch-up starts two
										// intervals back. For a 15-minute interval ending at
										// 10:00, that means samples at 9:45 and 10:00, plus later
										// real-time slots for an SSI view.
										long lr = intTime - interval * 2 * Constants.MSPERMIN;
										if (lastRec != null) {
											long lrt = Long.parseLong(lastRec);
											// If the last sample time is too long
											// ago (a week,)
											// don't try to remember it.
											if (intTime - lrt < 604800000l) {
												lr = lrt;
											}
										}

										// Project all samples between the last
										// time and now.
										for (stime = lr + interval * Constants.MSPERMIN; stime<= loopSampleEndTime; stime += (interval * Constants.MSPERMIN)) {
											Sampling s = insertSampling(stime,sampleList, sampleComp);
											// Slots after the interval end lie in the linger
											// period of an SSI view and are read as real-time
											// data.
											if (stime> intTime) { // Specify
												// if this is
												// streaming (real
												// time) sample
												s.sampleRealTime = true;
											}
											buildSample(req, s, fld);
										}
									}else{
										stime = loopSampleEndTime;
										Sampling s = insertSampling(stime,sampleList, sampleComp);
										if (ssi!= null && ssi.equalsIgnoreCase("Y") ) {
											s.sampleRealTime = true;
										}
										buildSample(req, s, fld);
									}							
								} else {
									// Outside interval mode, the sample time is the interval end
									// rounded down to an interval boundary.
									stime = intTime - intTime % (interval * Constants.MSPERMIN);
									Sampling s = insertSampling(stime,sampleList, sampleComp);
									buildSample(req, s, fld);
								}

							}
						}
					} catch (Exception e) {
						mi.getLog().log(Level.SEVERE,
								"Error processing sample of " + viewID + " at "
										+ new Date(stime).toString(), e);
					}
				} // end of requestList loop
			} // end of fields loop

			// Now execute all the samples that have been formed.
			Iterator<Sampling> si = sampleList.iterator();
			while (si.hasNext()) {
				Sampling sam = si.next();
				boolean isGood = true;
				// A Sampling whose exits were all refused by schedule never touches the host. It
				// still counts as good, so its requests' last-recorded times advance.
				if (sam.exits.size() > 0) {
					try {
						
						// One conversation is opened lazily for the whole run, reused for every
						// Sampling and closed after the loop.
						if (conv == null) {
							conv = (LiveConv) connect();
							// Give up if no server is available.
							if (conv == null) {
								// Returning here skips saveConfig, so last-recorded times already
								// updated in memory are not written in this run.
								return;
							}
						}

						// Only one sample is taken at a time.
						synchronized (sampleSync) {
							if (sw.serverGotDisconnected){
								// Backward sampling is skipped after a host
								// disconnection.
								mi.getLog().log(Level.INFO,"Sampling after host disconnection... Backward sampling is disbaled...");
								
								if(sw != null){
									// The disconnect flag is cleared only here, after this run's
									// sample list has been built without catch-up. The next
									// SampleTask may catch up again.
									sw.serverGotDisconnected = false;
								}
							}
							if (!performSample(sam)) {

								isGood = false;
							}
						}
					} catch (IOException e) {
						mi.getLog().severe("Error connecting to host: "
								+ e.toString());
						isGood = false;
					} catch (Exception e) {
						mi.getLog().log(
								Level.SEVERE,
								"Error taking sample of " + viewID + " at "
										+ new Date(sam.time).toString(), e);
						isGood = false;
					}
				}

				// Update the last sample time for the exits taken.
				if (isGood) {
					for (int i = 0; i < sam.takenList.size(); i++) {
						XML req = sam.takenList.elementAt(i);
						// Update the sample time, unless a later time has
						// already been stored.
						if (req.getAttribute("last-recorded") != null) {
							// last-recorded only moves forward, and only after a good sample. It
							// is persisted by saveConfig below.
							if (Long.parseLong(req.getAttribute("last-recorded")) < sam.time) {
								req.setAttribute("last-recorded", "" + sam.time);
							}
						} else {
							req.setAttribute("last-recorded", "" + sam.time);
						}
					}
				}

			} // loop on sampling

			if (conv != null) {
				disconnect(conv);
			}

			conv = null;
			// Save the updated last-recorded times.
			mi.saveConfig();
			// schedule the next cleanup
			mi.scheduleGC();
			if( historyCatchUp && isInterval )
				mi.getLog().log(Level.INFO,"Historical sampling is done... "+ sw.getName() + " "+ contextName+ "." + systemName + "."+ serverName + "." + productName + "." + vdef.getName()  );
		}

		private Sampling insertSampling(long stime,
				TreeSet<Sampling> sampleList, Comparator<Sampling> sampleComp) {
            Sampling s = new Sampling(stime);

            // tailSet holds the entries at or after s. If its first entry compares equal, that
            // existing Sampling is returned instead of the new one, so requests for the same
            // minute are merged into one host read.
            SortedSet<Sampling> subset = sampleList.tailSet(s);
            if (subset.isEmpty()) {
                sampleList.add(s);
            } else if (sampleComp.compare(s, subset.first()) != 0) {
                sampleList.add(s);
            } else {
                s = subset.first();
            }
            return s;
        }

		private void buildSample(XML req, Sampling samp, XML fld) {
			// The request is added to takenList before the schedule check. Its last-recorded time
			// then advances even when the schedule blocks its exit, so later catch-up runs do not
			// revisit blocked times.
			samp.takenList.add(req);
			// Check the schedule before adding to
			// the exit list.
			if (enforceSchedule(req, new Date(samp.time))) {
				// This builds the exit list, which gives the
				// exits to run by name.
				String exit = req.getValue();
				Vector<String> fnames = samp.exits.get(exit);
				if (fnames == null) {
					fnames = new Vector<String>(10);
					samp.exits.put(exit, fnames);
				}
				boolean gotit = true;
				for (int i = 0; i < fnames.size(); i++) {
					if (fnames.elementAt(i).equals(fld
							.getAttribute("name"))) {
						gotit = false;
						break;
					}
				}
				if (gotit) {
					fnames.add(fld.getAttribute("name"));
				}

				// The sample size is the max of the request
				// rows.
				String mr = req.getAttribute("minrows");
				if (mr != null) {
					int rows = Integer.parseInt(mr);
					if (rows > samp.rowmax) {
						samp.rowmax = rows;
					}
				}
			}
		}

		/**
		 * This method determines whether this sample is over-riden by schedule
		 * times.
		 * 
		 * @param req
		 *            The request to be checked.
		 * @param sampTime
		 *            The sample time (or Now) for the check.
		 * @return False means schedule times prohibit this request.
		 */
		private boolean enforceSchedule(XML req, Date sampTime) {
			// For each exit, check for a defined schedule.
			String schname = req.getAttribute("schedule");
			XML schedule = null;
			if (schname != null) {
				XML schlist = mi.getConfig().findElement("schedules");
				for (int i = 0; i < schlist.size(); i++) {
					XML sch = schlist.getElement(i);
					if (sch.getValue().equals(schname)) {
						schedule = sch;
						break;
					}
				}
				if (schedule == null) {
					return true; // Use the default if not supplied.
				}
				String earlys = schedule.getAttribute("earliest");
				String lates = schedule.getAttribute("latest");
				if (earlys == null) {
					earlys = "0:00";
				}
				if (lates == null) {
					lates = "24:00";
				}
				long early = timeconv(earlys);
				long late = timeconv(lates);

				String ftime;
				// The formatter is a single static SimpleDateFormat shared by every Monitor and
				// SampleTask thread, and SimpleDateFormat is not thread-safe. Every use must hold
				// its lock.
				synchronized (timeFormatter) {
					ftime = timeFormatter.format(sampTime);
				}
				long current = timeconv(ftime);
				// When earliest is before latest, the allowed window is inclusive, e.g.
				// 08:00–17:00. When earliest is later, the window wraps past midnight: with
				// 22:00–06:00, only times strictly between 06:00 and 22:00 are refused. When the
				// two are equal, time of day never refuses.
				if (early < late) {
					if (early > current || late < current) {
						return false;
					}
				} else if (early > late) {
					if (early > current && late < current) {
						return false;
					}
				}
				// At a more-detailed level, days of the week.
				String days = schedule.getAttribute("DAYS");
				if (days != null) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(sampTime);
					int dow = cal.get(Calendar.DAY_OF_WEEK);
					// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each day
					// is matched as a digit in DAYS. For example, "23456" allows Monday to Friday
					// only.
					if (days.indexOf((char) ('0' + dow)) < 0) {
						return false;
					}
					return true;
				}
				return true;
			}
			return true;
		}

		/**
		 * This method does actual sampling at the single time described in the
		 * arguments. It generates the actual fields and values, then runs the
		 * exits
		 * 
		 * @param s
		 *            The sample structure.
		 * @return False if the sample or one of its exits failed.
		 */
		private boolean performSample(Sampling s) {
			Sampling sam = s;
			current = false;
			TabularView data;
			Object rc = null;
			Interpreter shell;
			try {
				shell = mi.shellFactory("Exitdata");
				shell.set("userID", conv.getHost().getUserID());
				shell.set("pswd", conv.getHost().getPassword());
				shell.set("duration", interval);
				shell.set("viewDef", vdef);
				String vname = vdef.nameData;
				if (vname == null) {
					vname = vdef.getName();
				}

				// Only the part before the first '.' is passed to exits as the view name. A name
				// starting with '.' is kept whole.
				int idx = vname.indexOf('.');
				if (idx > 0) {
					vname = vname.substring(0, idx);
				}

				shell.set("view", vname);
				shell.set("product", productName);
				shell.set("system", systemName);
				shell.set("zosSysname", zosSysName);
				shell.set("sysplex", sysPlex);
				shell.set("server", serverName);
				shell.set("context", contextName);
			} catch (Exception e) {
				mi.getLog().log(Level.SEVERE,
						"Unable to take initialize exits for " + viewID, e);
				return false;
			}

			// Confirm existence of all the exits.
			Enumeration<String> ee = sam.exits.keys();
			Vector<Exit> exitList = new Vector<Exit>(10);
			while (ee.hasMoreElements()) {
				String exname = ee.nextElement();
				Exit exit = null;
				for (int i = 0; i < mi.getExits().size(); i++) {
					Exit ex = mi.getExits().elementAt(i);
					if (ex.getId().equals(exname)) {
						exit = ex;
						break;
					}
				}
				if (exit == null) {
					mi.getLog().severe(
							"Exit " + exname + " is not available for view "
									+ viewID);
				} else {
					exitList.add(exit);
				}
			}

			// Sample the host for the view described in args.
			String ftime = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.SHORT).format(new Date(sam.time));
			String desc = "Sampling " + contextName + '.' + systemName + '.'
					+ serverName + '.' + productName + '.' + vdef.getName()
					+ " at " + ftime;
			if (s.sampleRealTime) {
				desc = "Sampling " + contextName + '.' + systemName + '.'
						+ serverName + '.' + productName + '.' + vdef.getName()
						+ " at " + ftime + " Using Real Time Data";
			}
			mi.getLog().info(desc);
			mi.showActivity(desc, conv.getHost());
			data = null;
			try {

				// ssi is refreshed on every sample, and the VIEWSET listener below reads the
				// refreshed value.
				hostDateAndTimedata = conv.access(contextName, systemName,
						serverName, productName);
				ssi = hostDateAndTimedata.getAttribute("ssi");

				ViewListener vl = new ViewListener() {
					public void eventPerformed(int event, View view)
							throws IOException {
						switch (event) {
						// VIEWSET positions the view in time before data is read. REFRESHING
						// applies the largest minrows requested for this Sampling.
						case ViewListener.VIEWSET:
							if (isInterval) {
								if ((ssi != null)&& (ssi.equalsIgnoreCase("Y"))) {
									if (!sam.sampleRealTime) {
										// History sample: read the data at
										// the sample time.
										conv.timeSet(sam.time);
									} else {
										// Real time sample: reset the time
										// to asterisk.
										conv.timeSet("*", "*", "2", "intervals");
									}

								} else {
									conv.timeSet(sam.time);
								}
							}
							break;
						case ViewListener.REFRESHING:
							view.setRowMax(sam.rowmax);
						}
					}
				};

				data = new TabularView(vdef, conv, true, qWhere, vl);
			} catch (IOException e) {
				mi.endActivity(desc);
				mi.getLog().log(Level.SEVERE,
						"Unable to take scheduled sample for " + viewID, e);
				return false;
			}
			mi.endActivity(desc);

			if (data.size() == 0) {
				mi.getLog().warning("No data available for sample of " + viewID+ " at " + ftime);
				return false;
			}
			boolean isGood = true;

			Date intervalDate = new Date(data.convertTime());

			// Rest is possible only if host returned correct sample date based
			// on requested time for requested as far as last sampling time
			if (isInterval
					&& (Math.abs(intervalDate.getTime() - sam.time) > Constants.MSPERMIN)
					&& !sam.sampleRealTime) {
				if (Math.abs(intervalDate.getTime() - sam.time) > (interval * Constants.MSPERMIN)) {
					mi.getLog().info("No historical data available for sample of " + viewID + " at " + ftime);
					return true;
				}
				mi.getLog().info("historical data available for sample of " + viewID + " at " + intervalDate);
			}

			// Execute each exit for this sample.
			for (int ei = 0; ei < exitList.size(); ei++) {
				Exit exit = exitList.elementAt(ei);
				Vector<String> fvect = sam.exits.get(exit.getId());
				try {
					int size = 0;
					Date realTimeSampleDate = null;
					shell.set("fields", fvect);
					shell.source(exit.getFile());
					if (s.sampleRealTime) {
						try {
							// When the first row's JACT$INT contains no hex letter a–f, up to
							// twice rowmax rows are read, capped at the rows returned.
							if (data.getValue(1, "JACT$INT") != null) {
								if (!data.getValue(1, "JACT$INT").matches(
										".*[a-fA-F]+.*")) {
									// Rows 2X time will be enough to get all
									// the JACTIVE and high delays
									size = Math.min(sam.rowmax * 2,
											data.size());
								} else {
									size = Math.min(sam.rowmax, data.size());
								}
							}
						} catch (IOException ioE) {
							size = Math.min(sam.rowmax, data.size());
						}
					} else {
						size = Math.min(sam.rowmax, data.size());

					}

					// These fields are always sent to the exit:
					// * J@TARGET
					// * ZOSSYSTEM
					// * SYSPLEX
					// * PRODUCT
					// * MVTABLE
					boolean JTARGET = false;
					boolean ZOSSYSTEM = false;
					boolean SYSPLEX = false;

					for (int j = 0; j < fvect.size(); j++) {
						if (fvect.elementAt(j).equals("J@TARGET"))
							JTARGET = true;
						if (fvect.elementAt(j).equals("ZOSSYSTEM"))
							ZOSSYSTEM = true;
						if (fvect.elementAt(j).equals("SYSPLEX"))
							SYSPLEX = true;
					}
					// These insertions use fixed positions and change the Vector stored in
					// sam.exits. If fvect is [X] and none of the three is present, it becomes
					// [J@TARGET, ZOSSYSTEM, SYSPLEX, PRODUCT, MVTABLE, X].
					if (!JTARGET)
						fvect.add(0, "J@TARGET");
					if (!ZOSSYSTEM)
						fvect.add(1, "ZOSSYSTEM");
					if (!SYSPLEX)
						fvect.add(2, "SYSPLEX");
					// PRODUCT and MVTABLE are inserted even when already requested, so they can
					// then appear twice.
					fvect.add(3, "PRODUCT");
					fvect.add(4, "MVTABLE");

					// Send the view data to the exit, one row at a time.
					boolean exitBegin = true;
					for (int rowNumber = 1; rowNumber <= size; rowNumber++) {
						try {

							if (s.sampleRealTime
									&& data.getValue(rowNumber,
											"JACT$INT") != null) {
								//
								int len = (data.getValue(rowNumber,
										"JACT$INT").length() > data.localTime
										.length()) ? data.localTime.length()
										: data.getValue(rowNumber, "JACT$INT")
												.length();
								//Following happens when data has
								// old data along with new data when time is max out on 24 hours
								// ex : sampl is 23:10 and current time is 00:10
								if (data.getValue(rowNumber, "JACT$INT")
										.contains(
												data.localTime.substring(0,
														len))) {
									continue;
								} else {
									if (s.sampleRealTime) {
										try {
											SimpleDateFormat realTimeSampleDateFormat = new SimpleDateFormat(
													"yyyy-MM-dd HH:mm",
													Locale.US);											
											// The row's first five characters are parsed as HH:mm
											// on the host's local date. On failure the date
											// becomes null and the interval date is passed to the
											// exit instead.
											realTimeSampleDate = realTimeSampleDateFormat.parse(data.localDate+ " "+ data.getValue(rowNumber,
																"JACT$INT").substring(0, 5));
										} catch (ParseException pE) {
											realTimeSampleDate = null;
										}
									}

								}

							}
						} catch (IOException ioE) {
						}
						Vector<String> values = new Vector<String>(
								fvect.size());
						Vector<String> types = new Vector<String>(fvect.size());
						int[] widths = new int[fvect.size()];
						for (int j = 0; j < fvect.size(); j++) {
							String fname = fvect.elementAt(j);
							boolean gotit = false;
							for (int i = 0; i < data.fieldCount(); i++) {
								Field fld = data.getField(i);
								if (fld.name.equals(fname)) {
									String datum = data.getRawValue(
											rowNumber, fld);
									int dType = fld.dataType;
									// A second field with the same name is merged into the value
									// already added for it, not added as a new column.
									if (gotit) {
										dataUpdate(values, types, datum,
												dType, fname, rowNumber);
									} else {
										values.add(dataAdjust(datum, dType));
										types.add(Field.TYPES[dType]);
										widths[j] = fld.width;
										gotit = true;
									}
								}
							}
							if (!gotit) {
								if (fname.equals("J@TARGET")) {
									String startRow = Integer
											.toString(rowNumber);
									// J@TARGET is not a view column, so each row makes its own
									// dataGet call to read that row's target.
									XML x = conv.dataGet(Conversation.MAPPED, startRow, "1");
									XML x2 = x.getElement(0);
									String trgt = x2.getAttribute("target");
									if (trgt != null) {
										values.add(trgt);
										types.add("char");
										widths[j] = trgt.length();
									} else {
										values.add("N/A");
										types.add("char");
										widths[j] = 3;
									}
								}
								if (fname.equals("ZOSSYSTEM")) {
									Field jsystem = data.getField("J@SYSTEM");
									if (jsystem != null) {
										values.add(data.getRawValue(rowNumber,
												jsystem));
										types.add("char");
										widths[j] = 8;
									} else {
										// A view without J@SYSTEM falls back to the system name
										// recorded when the host was found.
										values.add(zosSysName);
										types.add("char");
										widths[j] = 8;
									}
								}
								if (fname.equals("SYSPLEX")) {
									values.add(sysPlex);
									types.add("char");
									widths[j] = 8;
								}

								if (fname.equals("PRODUCT")
										|| fname.equals("MVTABLE")) {
									String str = null;
									XML x = conv.mapGet();
									// should always be one...
									XML x2 = x.getElement(0);

									if (fname.equals("PRODUCT"))
										str = x2.getAttribute("product");
									else
										str = x2.getAttribute("table");

									if (str != null) {
										values.add(str);
										types.add("char");
										widths[j] = str.length();
									} else {
										values.add("N/A");
										types.add("char");
										widths[j] = 3;
									}
								}
							}
						}
						if (s.sampleRealTime && realTimeSampleDate != null) {
							shell.set("time", realTimeSampleDate);
						} else {
							shell.set("time", intervalDate);
						}
						// begin() is evaluated once per exit, before the first row delivered. If
						// every row is skipped, begin() never runs but end() below still does.
						if (exitBegin) {
							exitBegin = false;
							rc = shell.eval("begin();");
							if ((rc instanceof Boolean)) {
								// A Boolean false from begin() returns at once. The remaining
								// exits, end() and the time reset below are all skipped.
								if (!((Boolean) rc).booleanValue()) {
									return false;
								}
							}
						}
						shell.set("row", rowNumber);
						shell.set("values", values);
						shell.set("types", types);
						shell.set("widths", widths);
						rc = shell.eval("record();");
						if ((rc instanceof Boolean)) {
							if (!((Boolean) rc).booleanValue()) {
								isGood = false;
								break;
							}
						}
					} // loop on rows
					shell.unset("row");
					shell.unset("values");
					shell.unset("types");

					rc = shell.eval("end();");
					if ((rc instanceof Boolean)) {
						if (!((Boolean) rc).booleanValue()) {
							isGood = false;
						}
					}
				} catch (EvalError e) {
					int ln = e.getErrorLineNumber();
					mi.getLog()
							.severe("Exit error: "
									+ e.getLocalizedMessage().trim());
					isGood = false;
					try (BufferedReader is = new BufferedReader(
								new InputStreamReader(new FileInputStream(
										e.getErrorSourceFile())))) {
						String l = "";
						// The exit file is read line by line up to the reported error line, so
						// that line can be logged.
						for (int j = 0; j < ln; j++) {
							l = is.readLine();
						}
						mi.getLog().severe("Exit line " + ln + ": " + l);
					} catch (Exception e2) {
					}
				} catch (FileNotFoundException e) {
					mi.getLog().severe("Exit file " + exit.getFile()
							+ " not found");
					isGood = false;
				} catch (IOException e) {
					mi.getLog().log(Level.SEVERE,
							"Error executing exit " + exit.getId(), e);
					isGood = false;
				}
			}
			try {
				// The conversation's time is reset to current, since it is reused for the next
				// Sampling in this run.
				conv.timeSet("*", "*");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return isGood;
		}

		/**
		 * Possibly update a broken data value. Sometimes the date and time are
		 * returned in separate fields (sheesh.) This routine finds and updates
		 * those fields. It does nothing if the fields are not part of a date.
		 * 
		 * @param values
		 *            This is the set of values for the row.
		 * @param types
		 *            They data type of each field. These must match the date
		 *            and time here.
		 * @param datum
		 *            The raw data from the host.
		 * @param dType
		 *            The data type of the datum in question.
		 * @param fname
		 *            Just for logging.
		 * @param row
		 *            Also for logging.
		 */
		private void dataUpdate(Vector<String> values, Vector<String> types,
				String datum, int dType, String fname, int row) {
			// A repeated field is always merged into the last value added, so this assumes the
			// duplicate directly follows its first occurrence. Date and time are always joined in
			// "date time" order, whichever arrived first.
			int index = values.size() - 1;
			String oldDatum = values.get(index);
			String oldType = types.get(index);
			if (oldType.equals(Field.TYPES[dType])) {
				return; // No error
			} else if (oldType.equals("date") && dType == Field.TIME) {
				values.setElementAt(oldDatum + " " + datum, index);
				return;
			} else if (oldType.equals("time") && dType == Field.DATE) {
				values.setElementAt(datum + " " + oldDatum, index);
				return;
			}
			// Only the first row reports a mismatched duplicate, so each exit run logs it once
			// instead of once per row.
			if (row == 1) { // A safety valve to report this just once per run.
				mi.getLog().warning(
						"There are multiple instances of field " + fname
								+ " in view " + viewID + ". One is " + oldType
								+ " and the other is " + Field.TYPES[dType]);
			}
		}

		/**
		 * Clean up the data for delivery. Numbers with a K, M, G, T or P
		 * suffix are expanded; other values are trimmed.
		 * 
		 * @param datum
		 *            The value to be adjusted
		 * @param dType
		 *            The data type of the value.
		 * @return The new value as a string.
		 */
		private String dataAdjust(String datum, int dType) {
			String d = datum.trim();
			switch (dType) {
			case Field.CHAR: // Character
				return d;

			case Field.NUMBER: // Number
				// There are a large number of ways to represent exponents, but
				// this
				// one seems to be the most common.
				// Convert numbers like "1K" into "1000"
				//
				StringTokenizer dt = new StringTokenizer(datum.trim(), "KMGTP",
						true);
				// Bad data -- supply a zero.
				if (!dt.hasMoreTokens()) {
					return "0";
				}
				d = dt.nextToken();

				// If there is no suffix, no conversion is required.
				if (!dt.hasMoreElements()) {
					return d;
				}

				// If there is more than one suffix letter,
				// that means our data is bad. Look at the first
				// letter only, and hope the rest of the data's
				// there.
				double mult = 1.0;

				String suffix = dt.nextToken();
				switch (suffix.charAt(0)) {

				case 'T':
					mult = 1.0e12;
					break;
				case 'G':
					mult = 1.0e9;
					break;
				case 'M':
					mult = 1.0e6;
					break;
				case 'K':
					mult = 1.0e3;
					break;
				case 'P':
					mult = 1.0e15;
					break;
				default:
					mi.getLog().severe("Unknown number suffix on " + datum);
					break;
				}

				// If we can calculate a number, fine. If not leave the data
				// unaltered.
				try {
					// If the leading token is not a number (e.g. "K5" yields "K" first), the
					// original trimmed text is delivered unchanged.
					double dl = Double.parseDouble(d);
					return Double.toString(dl * mult);
				} catch (NumberFormatException nfE) {
					return datum.trim();
				}

			case Field.DATE:
				return d;

			case Field.TIME:
				return d;

			default:
				mi.getLog().finer("Data type " + Field.TYPES[dType] + "=" + d);
				return d;
			}
		}

		/**
		 * Utility routine that converts a time represented in a user-friendly
		 * init file format into milliseconds from midnight.
		 * 
		 * @param time
		 *            The time as hours and minutes.
		 * @return The time as milliseconds
		 */
		private long timeconv(String time) {
			long t = 0;
			int i = time.indexOf(':');
			if (i < 0) {
				throw new Error("Bad time value: " + time);
			}
			// A value such as "7:30" gives (7*60+30) = 450 minutes, converted to ms. "24:00" gives
			// 1440 minutes, the end of the day. A value without a colon throws Error.
			t = Integer.parseInt(time.substring(0, i));
			t = (t * 60) + Integer.parseInt(time.substring(i + 1));
			return t * Constants.MSPERMIN;
		}
	}

	/**
	 * Converts the host's local-date (year-month-day) and local-time
	 * (hours:minutes:seconds:hundredths) attributes into epoch millis.
	 * 
	 * @param d
	 *            xml
	 * @param monitor
	 *            Used for logging.
	 * @return long, or 0 if the time cannot be parsed
	 */

	public static long convertTime(XML d, MonitorInterface monitor) {
		String date = d.getAttribute("local-date");
		if (date == null) {
			return 0;
		}
		String time = d.getAttribute("local-time");
		if (time == null) {
			return 0;
		}
		String[] parse = date.split("-");
		if (parse.length != 3) {
			monitor.getLog().log(Level.WARNING, "Unable to parse " + date);
			return 0;
		}
		// The deprecated Date(year-1900, month-1, day) constructor gives local midnight in the
		// JVM's default time zone. The host's local-time is then added to it as an offset, with no
		// zone conversion.
		Date temp = new Date(Integer.parseInt(parse[0]) - 1900, Integer
				.parseInt(parse[1]) - 1, Integer.parseInt(parse[2]));
		parse = time.split(":");
		// Any other number of colon-separated parts is treated as unparseable and yields 0.
		// Callers read 0 as "no time".
		if (parse.length != 4) {
			monitor.getLog().log(Level.WARNING, "Unable to parse " + time);
			return 0;
		}
		// local-time must have exactly four parts: hours, minutes, seconds and hundredths. For
		// example, "16:12:05:30" gives ((16*60+12)*60+5)*100+30 = 5,832,530 hundredths, times 10 =
		// 58,325,300 ms after midnight.
		long millis = Long.parseLong(parse[0]) * 60;
		millis = (millis + Long.parseLong(parse[1])) * 60;
		millis = (millis + Long.parseLong(parse[2])) * 100;
		millis = (millis + Long.parseLong(parse[3])) * 10;
		millis += temp.getTime();
		return millis;

	}

	/**
	 * For a new server will try to find one. Need this here because targets
	 * dynamically show up as they appear.
	 */
	private HostServer findHost() {

		// A connected wrapper is reused. Otherwise the first service point matching all four
		// coordinates supplies the first server in its list. It is cached as sw, and its sysname
		// and sysplex are kept for the exits.
		if (sw != null && sw.isConnected()) {
			return sw;
		}

		Hashtable<ServicePoint,Vector<HostServer>> targets = mi.getTargets();
		if (targets == null) {
			return null;
		}
		Vector<HostServer> hst = null;
		Enumeration<ServicePoint> spi = targets.keys();

		while (spi.hasMoreElements()) {
			ServicePoint point = spi.nextElement();
			if (point.context.equals(contextName) & 
				point.product.equals(productName) &						     
				point.system.equals(systemName) &
				point.server.equals(serverName)) {
				zosSysName = point.sysname; 
				sysPlex = point.sysplex;
				hst = targets.get(point);
				sw = (ServerWrapper) hst.get(0);
				return hst.get(0);
			}
		}

		return null; // no server currently active
	}
}
