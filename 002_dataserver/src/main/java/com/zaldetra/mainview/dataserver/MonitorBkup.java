package com.zaldetra.mainview.dataserver;

import bsh.EvalError;
import bsh.Interpreter;

import com.zaldetra.mainview.nvbapi.Conversation;
import com.zaldetra.mainview.nvbapi.Field;
import com.zaldetra.mainview.nvbapi.HostServer;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;

/**
 * Manages data sampling of a MainView Data Server view.
 */

public class MonitorBkup extends Thread {
    /* The information needed to perform query of view data */
    ViewDefinition vdef;                // View definition

    /* The information used to identify the server */
    String contextName;
    String systemName;
    String serverName;
    String productName;
    String viewID;                      // Identifier of this view: system.product.view
    String zosSysName;                  // z/OS system name of the service point
    String sysPlex;                     // Sysplex name of the service point
    ServerWrapper sw = null;            // Server wrapper passed in by the second constructor
    String qWhere;                      // The query filter for this view

    /* Handles for the Monitor instance */
    private final MonitorInterface mi; // Parent monitor interface
    boolean used; // Used flag, keeps requests and monitors in sync
    private Timer timer = new Timer(); // Scheduler for this monitoring task
    private TimerTask ticker; // Initialization task, null once the interval is set up

    /* Temporary retry semantics for init of an interval */
    private static final int retryInterval = 300000; // Five minutes

    /* Information for taking samples */
    private int interval = 0; // Duration of this interval in minutes

    private String rtView = null;  // Value of the "realTimeView" attribute: "Y" or "N"
    private boolean isInterval; // whether this view is interval based sampling
    private boolean posted = false; // The owner has told this thread to end
    private long endTime = 0; // End time of the interval in millis
    private final long fuzz; // Random delay limit
    private static final DateFormat timeFormatter = new SimpleDateFormat("HH:mm", MonitorInterface.loc);

    HostServer host = null; // Host used to open conversations

    /**
     * Constructor
     *
     * @param monitor Parent monitor interface
     * @param target Enclosing target element
     * @param product Enclosing product element
     * @param view View configuration element
     */
    public MonitorBkup(MonitorInterface monitor, XML target, XML product, XML view) {
        mi = monitor;
        contextName = target.getAttribute("context");
        systemName = target.getAttribute("system");
        serverName = target.getAttribute("server");
        productName=product.getAttribute("name");
        qWhere= view.getAttribute("QWHERE");
        vdef = new ViewDefinition(view.getAttribute("name"));
        // Get the definition from the master list of views.
        for (ViewDefinition v : mi.getViews()) {
            if (v.getName().equals(vdef.getName())) {
                vdef = v;
                break;
            }
        }
        interval = view.getIntAttribute("interval");
        try{
            rtView =view.getAttribute("realTimeView");
            // The NullPointerException below is raised when the attribute is missing. A value
            // other than "Y" or "N" leaves isInterval at false.
            if(rtView.equals("Y")) isInterval=false;
            else if(rtView.equals("N")) isInterval=true;

         }catch(NullPointerException ex){
            // With no realTimeView attribute, a missing or zero interval marks an interval view.
            // Its length is then read from the host in InitTask.
            if(interval==0)
                isInterval=true;
            else
                isInterval=false;
        }

        fuzz = 5 * Constants.MSPERMIN;
        // Create a useful view identifier
        viewID = systemName + '.' + productName + '.' + vdef.getName();
    }

    public MonitorBkup(MonitorInterface monitor, XML target, XML product, XML view, ServerWrapper serverWrapper) {
        mi = monitor;
        contextName = target.getAttribute("context");
        systemName = target.getAttribute("system");
        serverName = target.getAttribute("server");
        productName=product.getAttribute("name");
        qWhere= view.getAttribute("QWHERE");
        vdef = new ViewDefinition(view.getAttribute("name"));
        // Get the definition from the master list of views.
        for (ViewDefinition v : mi.getViews()) {
            if (v.getName().equals(vdef.getName())) {
                vdef = v;
                break;
            }
        }
        interval = view.getIntAttribute("interval");
        try{
            rtView =view.getAttribute("realTimeView");
            if(rtView.equals("Y")) isInterval=false;
            else if(rtView.equals("N")) isInterval=true;

        }catch(NullPointerException ex){
            // When the attribute is missing and interval is not zero, isInterval keeps its default
            // of false.
            if(interval==0)
                isInterval=true;
        }

        fuzz = 5 * Constants.MSPERMIN;
        // Create a useful view identifier
        viewID = systemName + '.' + productName + '.' + vdef.getName();
        sw = serverWrapper;
    }
/**
 * Non standard method to keep requests and monitors in sync
 * @return The used flag
 */
    public boolean getUsed() {
        return used;
    }
/**
 * Non standard method to keep requests and monitors in sync
 * @param used The used flag
 */
    public void setUsed(boolean used) {
        this.used = used;
    }
/**
 * Non standard method to keep requests and monitors in sync
 */
    protected synchronized void post() { posted = true; notify(); }


    /**
     * Uses timer trigger/task combination to perform the taking of interval samples
     */
    public void run() {
        mi.getLog().finest("Start Monitor " + viewID);
        ticker = new InitTask(); // Set retrys once per retryInterval
        // The first attempt starts at once and repeats every five minutes until InitTask succeeds
        // and cancels itself.
        timer.scheduleAtFixedRate(ticker, 0, retryInterval);
        try {
            synchronized (this) {
                // The loop guards against wakeups that happen before post() sets the flag.
                while (!posted)
                    wait();
            } // Sleep till removal
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Cancelling the timer also stops the SampleTimer and any pending SampleTask.
        timer.cancel();
        mi.getLog().finest("End Monitor " + viewID);
    }
/**
 * Non standard method triggered by macro start to try to get view data from an interval server that has not
 * initialized yet
 */
    public void retryInit() {
        // Ensure that the object ticker is still the correct type and still exists
        TimerTask current = ticker;
        // ticker is read once into a local copy, because InitTask sets it to null from the timer
        // thread.
        if(current == null) return;
        if(! (current instanceof InitTask) ) return;
        current.cancel();
        ticker = new InitTask();
        // A delay of 0 makes the new attempt run straight away. Once initialization has succeeded,
        // ticker is null and nothing is rescheduled.
        timer.scheduleAtFixedRate(ticker, 0, retryInterval);
    }

    /**
     * Timer task to implement the sampling schedule. One of these is triggered
     * at each interval starting with the interval of the end value obtained
     * during the initialize task. When triggered a sample task is started on the
     * timer for the end of the interval. Its used for the trigger even if not
     * an interval view.
     */
    private class SampleTimer extends TimerTask {
        private long intEnd;
        private long interval;

        /**Constructor
         *
         * @param intervalEnd
         * @param interval
         */
        public SampleTimer(long intervalEnd, long interval) {
            intEnd = intervalEnd;
            this.interval = interval;
        }

        /**
         * creates a sampling task for next interval and schedules it
         *
         */
        public void run() {
            long delay = 0;
            if(isInterval){ //Only apply delay for interval view. Real-time view will take read sample asap since it won't need history data
                // The 30 second base plus a random part of up to fuzz (5 minutes) spreads the
                // reads. This gives the host time to close the interval's history first.
                delay = 30 * 1000 + (long) (fuzz * Math.random()); //For interval view, read it after +30s of interval time
            }
            // The delay is measured from the scheduled time, not the actual one, so a late timer
            // thread does not push the read further back.
            timer.schedule(new SampleTask(intEnd),
                    new Date(scheduledExecutionTime() + delay));
            // The SampleTask above keeps the end value from before this step. For example, intEnd
            // 10:15 with a 15 minute interval becomes 10:30 for the next run.
            intEnd += interval;
        }
    } // SampleTimer

    /**
     * Timer task to take a sample by connecting to the host and running whatever
     * exits are mapped for this view. Its triggered by SampleTimer. Instance is mostly
     * set by the fields of the surrounding instance.
     */
    public class SampleTask extends TimerTask {

        private long intTime; // The end time of this interval
        private Conversation conv = null; // This instance's conversation with the host

        /**Constructor
         *
         * @param intervalEnd
         */
        public SampleTask(long intervalEnd) {
            intTime = intervalEnd;
        }

        /**
         * Class to hold the exits, requests and row limit of one sample time.
         */
         public class Sampling {
            protected long time;
            protected Hashtable<String, Vector<String>> exits = new Hashtable<String, Vector<String>>(5);
            // String = name of the exit, Vector = field names
            protected Vector<XML> takenList = new Vector<XML>(5); // Contains the
            // request nodes contained in this sample. Used to
            // manage attributes
            protected int rowmax = 1; // Default is one row

            /**
             * Constructor
             *
             * @param t The date of this sample
             */
            public Sampling(long t) {
                // Rounds to the nearest minute: 10:14:45 becomes 10:15:00 and 10:14:29 becomes
                // 10:14:00. Times in the same minute therefore share one Sampling.
                time = (t + 30 * 1000) / Constants.MSPERMIN; // round to nearest minute
		        time *= Constants.MSPERMIN;
            }
        } // Sampling class

        /**
         * Sample task that gathers the data and runs the exits.
         * For interval views the samples missed since the last recorded time are
         * taken too. For other views the sample time is intTime aligned to the
         * interval.
         */
        public void run() {
            // 1. Find the parent tree of this view

            boolean found = false;
            XML target = null;
            // The configuration is searched again on every run, so requests changed or removed
            // since construction are picked up.
            XML targets = mi.getConfig().findElement("targets");
            for (int i = 0; i < targets.size(); i++) {
                target = targets.getElement(i);
                if (target.getAttribute("context").equals(contextName) &&
                        target.getAttribute("system").equals(systemName) &&
                        target.getAttribute("server").equals(serverName)) {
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

            // Returns before saveConfig, so nothing is written when the view is gone.
            if (view == null) {
                mi.getLog().warning("Requests for view " + viewID + "have been deleted");
                return;
            }

            // 2. Collect the samplings of each request of each field, ordered by time.
            // A sampling gathers the exits and fields to record at that time.

            Comparator<Sampling> sampleComp = new Comparator<Sampling>() {
                public int compare(Sampling o1, Sampling o2) {
                    // Equal times compare as 0, so the TreeSet holds only one Sampling per minute.
                    return (int)(o1.time - o2.time);
                }
            };
            TreeSet<Sampling> sampleList = new TreeSet<Sampling>(sampleComp); // Implements detailed scheduling of the exits

            for (int i = 0; i < view.size(); i++) {
                XML fld = view.getElement(i);
                for (int j = 0; j < fld.size(); j++) {
                    XML req = fld.getElement(j);
                    long stime = 0; // Timestamp for this sampling, used more than once.
                    try {
                        if (isInterval) {
                            String lastRec = req.getAttribute("last-recorded");
                            // With no usable last-recorded value, sampling starts two intervals
                            // back. For example, intTime 10:30 with a 15 minute interval gives lr
                            // 10:00, and the loop below samples 10:15 and 10:30. If last-recorded
                            // equals intTime, the loop takes no sample at all.
                            long lr = intTime - interval * 2 * Constants.MSPERMIN;
                            if (lastRec != null) {
                                long lrt = Long.parseLong(lastRec);
                                // A recording less than a week old (604800000 ms) is trusted and
                                // sampling resumes from the interval after it. An older one is
                                // ignored and the default two-interval backup is used instead.
                                if ((intTime - lrt) < 604800000L)
                                    lr = lrt;
                                // If the last recording is over a week ago we back up by two
                                // intervals.
                            }
                            // This loop catches up on any missed intervals
                            for (stime = lr + interval * Constants.MSPERMIN; stime <= intTime; stime += interval * Constants.MSPERMIN) {
                                // Find the Sampling object for this timestamp
                                Sampling s = insertSampling(stime, sampleList, sampleComp);
                                buildSample(req, s, fld);
                            }
                        } else {
                            // Aligns the current time down to an interval boundary, so one
                            // sampling is taken for the current interval. An interval of 0 throws
                            // ArithmeticException here, which the catch below logs.
                            stime = intTime - intTime % (interval * Constants.MSPERMIN);
                            Sampling s = insertSampling(stime, sampleList, sampleComp);
                            buildSample(req, s, fld);
                        }
                    } catch (Exception e) {
                        mi.getLog().log(Level.SEVERE,
                                "Error processing sample of " + viewID + " at " + new Date(stime).toString(), e);
                    }
                }
            } // For - fld loop

            // 3. Perform each of the samples (1 or more per request)

            Iterator<Sampling> si = sampleList.iterator();
            while (si.hasNext()) {
                Sampling sam = si.next();
                boolean isGood = true;
                // A sampling with no exits has every request outside its schedule. It still counts
                // as good, so last-recorded moves past it and that time is not sampled later.
                if (sam.exits.size() > 0) {
                    try {
                        // One conversation is opened on first need and reused for every sampling
                        // in this run.
                        if (conv == null) {
                            conv = connect();
                            // Returns without saving the configuration. No conversation was
                            // opened, so none needs closing.
                            if (conv == null)
                                return; // No servers active, have to give up.
                        }
                        if(!performSample(sam)) isGood=false;
                    } catch (IOException e) {
                        mi.getLog().severe("Error connecting to host: " + e.toString());
                        isGood=false;
                    }catch (Exception e) {
                        mi.getLog().log(Level.SEVERE,
                                "Error taking sample of " + viewID + " at " + new Date(sam.time).toString(), e);
                        isGood=false;
                    }
                }
                // last-recorded only moves on a good sample, so a failure is retried on the next
                // run. Samplings run in ascending time, so a later good sample overwrites the
                // value and an earlier failed time is then not retried.
                if(isGood){
                    for (int i = 0; i < sam.takenList.size(); i++) {
                        XML req = sam.takenList.elementAt(i);
                        req.setAttribute("last-recorded", "" + sam.time);
                    }
                }
            } // While (through samples)
            // The conversation is closed before the configuration is saved.
            if (conv != null) disconnect(conv);

            // Save the requests' config so that last-recorded and other changes are kept.
            mi.saveConfig();

            //Releases falsely retained memory during this processing
            mi.scheduleGC();
        } // Run

        /**Adds or retrieves a sampling based on the passed sample time
         *
         * @param stime
         * @param sampleList
         * @param sampleComp
         * @return
         */
        private Sampling insertSampling(long stime, TreeSet<Sampling> sampleList, Comparator<Sampling> sampleComp) {
            Sampling s = new Sampling(stime);
            // The first element of the tail set is the smallest one not below s. If it compares
            // equal, that instance is returned, so all requests for a time add to the same
            // Sampling.
            SortedSet<Sampling> subset = sampleList.tailSet(s);
            if (subset.isEmpty())
                sampleList.add(s);
            else if (sampleComp.compare(s, subset.first()) != 0)
                sampleList.add(s);
            else
                s = subset.first(); // Use this instance instead
            return s;
        }

        /**
         * Updates the various data structures in the passed in sample based on the
         * content of the passed in
         * request
         *
         * @param req
         * @param samp
         * @param fld
         */
        private void buildSample(XML req, Sampling samp, XML fld) {
            // Requests are added here even when the schedule excludes them. This is what lets
            // last-recorded advance over out-of-schedule times.
            samp.takenList.add(req); // This may duplicate, but will do no harm. only used for last recorded
            // Also, do not record the sample if its outside the schedule
            if (enforceSchedule(req, new Date(samp.time))) {
                String exit = req.getValue();
                Vector<String> fnames = samp.exits.get(exit);
                if (fnames == null) {
                    fnames = new Vector<String>(10);
                    samp.exits.put(exit, fnames);
                }
                // Don't put it in if its already in there
                // Two fields may have the same exit,
                // or field may have two requests for the same exit
                // which is odd but possible. We test for possibility of identical
                // exit/field combination
                boolean gotit = true;
                // gotit stays true only while this field name is not yet in the list for this
                // exit. This keeps out repeated exit and field pairs.
                for (int i = 0; i < fnames.size(); i++) {
                    if (fnames.elementAt(i).equals(fld.getAttribute("name"))) {
                        gotit = false;
                        break;
                    }
                }
                if (gotit)
                    fnames.add(fld.getAttribute("name"));
                // rowmax becomes the largest minrows among the requests in this sampling. A value
                // that is not a number throws, and the caller's catch logs it.
                String mr = req.getAttribute("minrows");
                if (mr != null) {
                    int rows = Integer.parseInt(mr);
                    if (rows > samp.rowmax)
                        samp.rowmax = rows;
                }
            }
        } // build sample

        /**
         * Checks if the request has a schedule specified and if so checks to see
         * if the sample time is in that schedule
         *
         * @param req Node of the request
         * @param sampTime The sample time
         * @return true if no schedule or access is permitted now
         */
        private boolean enforceSchedule(XML req, Date sampTime) {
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
                // A schedule name that matches no schedule element sets no limits, and the request
                // is always sampled.
                if (schedule != null) {
                    String earlys = schedule.getAttribute("earliest");
                    String lates = schedule.getAttribute("latest");
                    // Default to the whole day
                    if (earlys == null) {
                        earlys = "0:00";
                    }
                    if (lates == null) {
                        lates = "24:00";
                    }
		            // Both limits are milliseconds since midnight. A missing earliest means 0:00
		            // and a missing latest means 24:00, which is 86400000.
		            long early = timeconv(earlys);
		            long late = timeconv(lates);
                    String ftime;
                    // SimpleDateFormat is not thread-safe, and the formatter is a static shared by
                    // all monitors.
                    synchronized (timeFormatter) {
                        ftime = timeFormatter.format(sampTime);
                    }
                    long current = timeconv(ftime);
                    // In a same-day window both ends count as inside.
                    if (early < late && (early > current || late < current)) {
                        return false; // Outside earliest to latest
                    }
                    // For a window across midnight, such as 22:00 to 06:00, times strictly between
                    // 06:00 and 22:00 are rejected. When earliest equals latest, neither check
                    // applies and every time passes.
                    if (early > late && early > current && late < current) {
                        return false; // Outside earliest to latest, spanning midnight
                    }
                    // Valid earliest and latest, and its presently within them
                    String days = schedule.getAttribute("DAYS");
                    if (days != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(sampTime);
                        int dow = cal.get(Calendar.DAY_OF_WEEK); // 1:sunday, 7:saturday
                        // '0' + dow is an int, so indexOf looks for the digit character. Monday
                        // (2) looks for '2' in DAYS.
                        if (days.indexOf('0' + dow) < 0) {
                            return false; // Not run on this day
                        }
                        return true; // All is good
                    }
                }
            }
            return true;
        } /*schedule enforcement*/

    /**Runs the sample that is passed in
     *
     * @param samp
     */
    private boolean performSample(Sampling samp) {
            // Initialize the exits. Do it once per sampling period.
            Interpreter shell;
        try{
                shell=mi.shellFactory("Exitdata");
                shell.set("userID", conv.getHost().getUserID());
                shell.set("pswd", conv.getHost().getPassword());
                shell.set("duration", interval);
                shell.set("viewDef", vdef);
                String vname = vdef.nameData;
                if(vname ==null) vname=vdef.getName();
                // The name is cut at the first '.' only when the dot is not at position 0, so
                // "JOBS.X" becomes "JOBS".
                int idx = vname.indexOf('.');
                if(idx > 0) vname = vname.substring(0, idx);
                shell.set("view", vname);
                shell.set("product", productName);
                shell.set("system", systemName);
                shell.set("zosSysname", zosSysName);
                shell.set("sysplex", sysPlex);
                shell.set("server", serverName);
                shell.set("context", contextName);
            } catch (Exception e) {
                mi.getLog().log(Level.SEVERE, "Unable to take initialize exits for " + viewID, e);
                return false;
            }

            // Go through the hashtable of exits found in the fields of this sample run each
            // one on every row in the table
            Enumeration<String> ee = samp.exits.keys();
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
                    mi.getLog().severe("Exit " + exname + " is not available for view " + viewID);
                } else {
                    exitList.add(exit);
                }
            }

            // Run the exit
            String ftime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(samp.time));
            String desc = "Sampling " + viewID + " at " + ftime;
            mi.getLog().info(desc);
            mi.showActivity(desc, conv.getHost());
            TabularView data = null;
            try {
                conv.access(contextName, systemName, serverName, productName);
                ViewListener vl = new ViewListener(){
                    public void eventPerformed(int event, View view) throws IOException {
                        switch(event){
                            case ViewListener.VIEWSET: //This way of taking sample is only for historical(interval-based) view
                                // For interval views the time is set one minute before the sample
                                // time.
                                if(isInterval) conv.timeSet(samp.time - Constants.MSPERMIN); // Allocation takes a little time
                                break;
                            case ViewListener.REFRESHING: view.setRowMax(samp.rowmax);
                                break;
                            default:
                                break;
                        }
                    }
                };
                data = new TabularView(vdef, conv, true, qWhere, vl);
            } catch (IOException e) {
                mi.endActivity(desc);
                mi.getLog().log(Level.SEVERE, "Unable to take scheduled sample for " + viewID, e);
                return false;
            }
            mi.endActivity(desc);
            // Returning false keeps last-recorded where it was, so this time is retried on a later
            // run.
            if (data.size() == 0) {
                mi.getLog().warning("No data available for sample of " + viewID + " at " + ftime);
                return false;
            }

            // Grab the actual interval end for this data set
            Date intervalDate = new Date(data.convertTime());
            // If the returned data is more than a minute away from the requested time, the host
            // has no history for that time. Returning true lets last-recorded advance, so this
            // time is not asked for again.
            if (isInterval && (Math.abs(intervalDate.getTime() - samp.time) > Constants.MSPERMIN)) {
                    mi.getLog().info("No historical data available for sample of " + viewID + " at " + ftime);
                    return true;
            }

            boolean isGood=true;
            for (int ei = 0; ei < exitList.size(); ei++) {
                Exit exit = exitList.elementAt(ei);
                Vector<String> fvect = samp.exits.get(exit.getId());
                try {
                    shell.set("time", intervalDate);
                    shell.set("fields", fvect);
                    shell.source(exit.getFile());
                    Object rc = shell.eval("begin();");
                    // A Boolean false from begin() abandons the whole sampling: later exits and
                    // end() are skipped. Any result that is not a Boolean counts as success.
                    if (rc instanceof Boolean && ((Boolean) rc).booleanValue() == false) {
                        return false;
                    }
                    // The data may not have enough recorded rows.
                    int size = Math.min(samp.rowmax, data.size());
            		boolean JTARGET=false;
                    boolean ZOSSYSTEM=false;
                    boolean SYSPLEX=false;
            		for(int j=0; j < fvect.size(); j++) {
            			if(fvect.elementAt(j).equals("J@TARGET"))
            				JTARGET=true;
                        if(fvect.elementAt(j).equals("ZOSSYSTEM"))
                            ZOSSYSTEM=true;
                        if(fvect.elementAt(j).equals("SYSPLEX"))
                            SYSPLEX=true;
            		}
            		// fvect is the Vector held in samp.exits, so these inserts change it in place.
            		// The fixed slots are 0 J@TARGET, 1 ZOSSYSTEM and 2 SYSPLEX, each added only
            		// when missing. PRODUCT and MVTABLE are always added at 3 and 4; by then fvect
            		// has at least three entries.
            		if(!JTARGET) {
            			fvect.add(0,"J@TARGET");
            		}
                    if(!ZOSSYSTEM) {
                        fvect.add(1,"ZOSSYSTEM");
                    }
                    if(!SYSPLEX) {
                        fvect.add(2, "SYSPLEX");
                    }
                    fvect.add(3,"PRODUCT");
                    fvect.add(4,"MVTABLE");
            		for(int rowNumber=1; rowNumber<=size; rowNumber++) {
            			Vector<String> values = new Vector<String>(fvect.size());
                        Vector<String> types = new Vector<String>(fvect.size());
                        int[] widths = new int[fvect.size()];
                        for (int j = 0; j < fvect.size(); j++) {
                            String fname = fvect.elementAt(j);
                            boolean gotit = false;
                            for (int i = 0; i < data.fieldCount(); i++) {
                                Field fld = data.getField(i);
                                if (fld.name.equals(fname)) {
                                    String datum = data.getRawValue(rowNumber, fld);
                                    int dType = fld.dataType;
                                    // A second view field with the same name is merged into the
                                    // entry already added for this name. That entry is the last
                                    // one in values, so a date part and a time part can combine
                                    // into one value.
                                    if (gotit) {
                                        dataUpdate(values, types, datum, dType, fname, rowNumber);
                                    }
                                    else {
                                        values.add(dataAdjust(datum, dType));
                                        types.add(Field.TYPES[dType]);
                                        widths[j] = fld.width;
                                        gotit = true;
                                    }
                                }
                            }//for i
                             //The field doesn't exist in the view
                                //So check if the field is "J@TARGET", "ZOSSYSTEM", "SYSPLEX", "PRODUCT" or "MVTABLE"
                            if(gotit==false) {
                                //Special handling for jtarget field
                                if (fname.equals("J@TARGET")) {
                                    String startRow = Integer.toString(rowNumber);
                                    XML response = conv.dataGet(Conversation.MAPPED, startRow, "1");
                                    XML firstRow = response.getElement(0);
                                    String trgt = firstRow.getAttribute("target");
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

                                if(fname.equals("ZOSSYSTEM")) {
                                    values.add(zosSysName);
                                    types.add("char");
                                    widths[j]=8;
                                }

                                if(fname.equals("SYSPLEX")) {
                                    values.add(sysPlex);
                                    types.add("char");
                                    widths[j]=8;
                                }

                                if(fname.equals("PRODUCT") || fname.equals("MVTABLE")) {
                                    String str = null;
                                    XML response = conv.mapGet();
                                    XML firstRow = response.getElement(0);
                                    if(fname.equals("PRODUCT"))
                                        str = firstRow.getAttribute("product");
                                    else
                                        str = firstRow.getAttribute("table");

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
                            }//if gotit==false
            			}//for j
            			shell.set("row", rowNumber);
            			shell.set("values", values);
            			shell.set("types", types);
                        shell.set("widths", widths);
            			rc = shell.eval("record();");
            			// A false from record() stops the remaining rows, but end() below still
            			// runs.
            			if (rc instanceof Boolean && ((Boolean) rc).booleanValue() == false){
                            isGood=false;
            				break;
            			}
            		}//for rowNumber
            		shell.unset("row");
            		shell.unset("values");
            		shell.unset("types");
            		rc = shell.eval("end();");
                    if (rc instanceof Boolean && ((Boolean) rc).booleanValue() == false)
                        isGood = false;
            	} catch (EvalError evalError) {
                    int ln = evalError.getErrorLineNumber();
                    // Just log the message that's all
                    mi.getLog().severe("Exit error: " + evalError.getLocalizedMessage().trim());
                    isGood=false;
                    // The offending exit line is logged by reading the source file up to the
                    // reported line. When ln is zero or less, l stays empty. Read failures are
                    // ignored, since this is only logging.
                    try (BufferedReader is = new BufferedReader(new InputStreamReader(new FileInputStream(evalError.getErrorSourceFile())))) {
                    	String l = "";
                    	for(int j=0; j < ln; j++)
                    		l = is.readLine();
                        mi.getLog().severe("Exit line " + ln + ": " + l);
                    } catch (Exception e) {}
                } catch (FileNotFoundException e) {
                    // This clause sits before the IOException one because FileNotFoundException is
                    // its subclass; Java rejects the reverse order.
                    mi.getLog().severe("Exit file " + exit.getFile() + " not found");
                    isGood=false;
                } catch (IOException e) {
                    mi.getLog().log(Level.SEVERE, "Error executing exit " + exit.getId(), e);
                    isGood=false;
                }
            } // For exits
            return isGood;
        } // Perform Sample

        private void dataUpdate(Vector<String> values, Vector<String> types, String datum, int dType, String fname, int row) {
                // The last entry is the one added for the current field name, because values is
                // filled in fvect order.
                int index = values.size() - 1;
                String oldDatum = values.get(index);
                String oldType = types.get(index);
                if (oldType.equals(Field.TYPES[dType])) return;

                // Check for date/time fields and merge if possible
                if (oldType.equals("date") && dType == Field.TIME) {
                    // Date followed by time gives "date time". The next branch keeps the same
                    // order when the time part came first.
                    values.setElementAt(oldDatum + " " + datum, index);
                }
                else if (oldType.equals("time") && dType == Field.DATE) {
                    values.setElementAt(datum + " " + oldDatum, index);
                }
                else if (row == 1) {
                    // Logged on the first row only, so the warning appears once per sample rather
                    // than once per row.
                    mi.getLog().warning("There are multiple instances of field " + fname + " in view " + viewID
                            + ". One is " + oldType + " and the other is " + Field.TYPES[dType]);
                }
            }

        /**
         * Converts person readable numbers with a K, M, G, T or P suffix
         * into plain ones. Other types are only trimmed.
         *
         * @param datum
         * @param type
         * @return
         */
        private String dataAdjust(String datum, int type) {
            // may be white space
            String d = datum.trim();
            switch (type) {
            case Field.CHAR:
                return d; // No processing for these
            case Field.NUMBER: {
                // The suffix letters are delimiters returned as tokens. "1.5K" splits into "1.5"
                // and "K" and becomes "1500.0". "1.5G" becomes "1.5E9". Only the first suffix
                // counts, so "3K7" gives "3000.0".
                StringTokenizer dt = new StringTokenizer(datum.trim(), "KMGTP",
                        true); // Returns the
                // suffix
                if (!dt.hasMoreTokens())
                    return "0";
                d = dt.nextToken(); // The number portion
                // A number without a suffix is returned unchanged, without conversion.
                if (!dt.hasMoreElements())
                    return d;
                double mult = 1;
                String suffix = dt.nextToken();
                switch (suffix.charAt(0)) {
                case 'G':
                    mult = 1e9;
                    break;
                case 'K':
                    mult = 1e3;
                    break;
                case 'M':
                    mult = 1e6;
                    break;
                case 'P':
                    mult = 1e15;
                    break;
                case 'T':
                    mult = 1e12;
                    break;
                default:
                    mi.getLog().severe("Unknown number suffix on " + datum);
                }
                // Because the suffix is present we know they want us to convert
                double dl = Double.parseDouble(d);
                return Double.toString(dl * mult);
            }
            case Field.DATE:
            case Field.TIME:
                // Leave time and date as they are
                return d;
            default:
                mi.getLog().finer("Data type " + Field.TYPES[type] + "=" + d);
            }
            return d;
        } // Data Adjust

        /**
         * Converts hours and minutes in hh:mm format to millis
         *
         * @param time
         * @return
         */
        private long timeconv(String time) {
            long t = 0;
            int i = time.indexOf(':');
            // Error is not an Exception, so the catch (Exception) blocks in run do not stop it.
            if (i < 0)
                throw new Error("Bad time value: " + time);
            t = Integer.parseInt(time.substring(0, i));
            t = 60 * t + Integer.parseInt(time.substring(i + 1));
            // "10:15" becomes (10*60+15)*60000 = 36900000.
            return t * Constants.MSPERMIN;
        }
    } // SampleTask ( For SampleTimer)

    /**
     * Initializes the interval. It gets a conversation using the server and
     * context and the first time value of the view. This is the end of the
     * first data period. It is remembered and the timer triggers are started
     * for the interval. When the first interval is detected this task is
     * canceled. If it didn't work it will stay in place and the view is
     * retested at the next retry.
     */
    private class InitTask extends TimerTask {

        /**
         * Set up the interval so that a timer task triggers at the correct
         * intervals.
         */
        public void run() {
            Conversation conv = null;
            String sname = contextName + "." + systemName + "." + serverName + "." + productName + "."
                    + vdef.getName();
            try {
                conv = connect();
                // Returning keeps the task scheduled, so it tries again after retryInterval.
                if (conv == null) {
                    mi.getLog().warning("No server active for " + sname);
                    return; // Try again unless task is canceled
                }

                conv.access(contextName, systemName, serverName, productName);
                conv.viewSet(vdef, false);
                XML d = conv.dataGet(Conversation.MAPPED, "1", "1");
                long time = convertTime(d, mi);
                // Difference between the target clock and the host clock
                long localTime=new Date().getTime();
                long targetTimeDifferences=time-localTime;
                long hostTimeDifferences=conv.getHost().timeDelta;
                // This is the host offset minus the target offset. The first SampleTimer run then
                // fires at endTime minus (timeDelta minus this value), which equals endTime minus
                // (target time minus local time): the local moment when the target reaches
                // endTime. When no target time was read, this is set to 0 and the shift is the
                // full host timeDelta.
                long hostTargetTimeDifference=hostTimeDifferences-targetTimeDifferences;
                if(isInterval){
                    interval = 0;// Clear any previously calculated interval;
                    // NtvlMins is read as hex, so "0F" means 15 minutes.
                    String t1 = conv.extractSymbol("NtvlMins");
                    // The symbol is hex
                    interval = Integer.valueOf(t1.trim(), 16);

                    // Returning here leaves this task scheduled, so the view is checked again
                    // every retryInterval.
                    if (interval <= 1) {
                        mi.getLog().warning("View " + sname + " is not an interval view. Request ignored");
                        return;
                    }

                    time = convertTime(d, mi);
                    // Fall back to the host clock if the view returned no time
                    if (time == 0) {
                        hostTargetTimeDifference = 0; // no target time: the host clock
                        time = new Date().getTime() + conv.getHost().timeDelta - hostTargetTimeDifference;
                    }
                    // Do a time set to an interval BEFORE the current time, so we get a historical view.
                    conv.timeSet(time - (interval * Constants.MSPERMIN));
                    // Read the timestamp value on this view. Its the end time for this interval
                    d = conv.dataGet(Conversation.MAPPED, "1", "1");
                    endTime = convertTime(d, mi); // Leave unadjusted for now.
                    // The historical read must give a time strictly before the current one.
                    // Otherwise no history exists yet and the task retries later.
                    if ((endTime) == 0 || endTime >= time) {
                        mi.getLog().warning("No historical data currently available for  " + sname);
                        return;
                    }
                }else{
                    endTime = convertTime(d, mi); // Leave unadjusted for now.
                    // Aligns down to the configured interval. For example, 10:37 with a 15 minute
                    // interval gives 10:30.
                    endTime = endTime - (endTime % (interval * Constants.MSPERMIN));
                }
                // Set the tracker for this interval along with the most recent sample
                timer.scheduleAtFixedRate(new SampleTimer(endTime, interval * Constants.MSPERMIN),
                        new Date(endTime - (conv.getHost().timeDelta-hostTargetTimeDifference)), interval * Constants.MSPERMIN); // Compensate for clock differences
                // The first run time lies in the past, one interval back. Timer's fixed-rate
                // scheduling therefore runs it at once and catches up, so the most recent interval
                // is sampled immediately.
                mi.getLog().info("Interval for " + sname + " is " + interval + ", ends at " + new Date(endTime));
                // Cancelling from inside run stops further retries. Setting ticker to null tells
                // retryInit that initialization has finished.
                ticker.cancel();
                ticker = null;
            } catch (IOException e) {
                mi.getLog().log(Level.SEVERE, "Unable to determine interval for view " + sname, e);
                return;
            } finally {
                // Runs on every return path. disconnect ignores a null conversation.
                disconnect(conv);
            }
        }

    } // InitTask

    /**
     * Obtains a conversation for use by the monitor. The host is looked up
     * on first use and kept.
     *
     * @return Conversation or NULL if no server is active.
     * @throws IOException If a network error occurs
     */
    private Conversation connect() throws IOException {
        if (host == null) {
            host = findHost();
            if (host == null) {
                return null;
            }
        }
        // The host is looked up once and cached, but each call opens a new conversation.
        return host.conversationFactory();
    }

    /**
     * If a connection has been used, it must be closed.
     *
     * @param conv The conversation to close
     */
    private void disconnect(Conversation conv) {
        if (conv != null)
            conv.close();
    }

    /**
     * Converts an XML time structure into the short-hand time value in millis.
     *
     * @param d
     * @param monitor
     * @return
     */
    public static long convertTime(XML d, MonitorInterface monitor) {
        // Callers treat a result of 0 as no recorded time.
        String date = d.getAttribute("local-date");
        if (date == null)
            return 0; // We have data, but not recorded

        String time = d.getAttribute("local-time");
        if (time == null)
            return 0;

        // YYYY-MM-DD and hh:mm:ss:hh
        String[] parse = date.split("-");
        if (parse.length != 3) {
            monitor.getLog().log(Level.WARNING, "Unable to parse " + date);
            return 0L;
        }
        long millis = 0;
        // This is the deprecated Date constructor, which takes years from 1900 and 0-based months
        // in the local time zone.
        Date temp = new Date(Integer.parseInt(parse[0]) - 1900, Integer.parseInt(parse[1]) - 1, Integer
                .parseInt(parse[2]));
        parse = time.split(":");
        if (parse.length != 4) {
            monitor.getLog().log(Level.WARNING, "Unable to parse " + time);
            return 0L;
        }
        // "10:15:30:25" gives 36930 seconds, times 100 plus 25 gives 3693025 hundredths, and times
        // 10 gives 36930250 ms. The date's local midnight is then added.
        millis = Long.parseLong(parse[0]);
        millis = 60 * millis + Long.parseLong(parse[1]);
        millis = 60 * millis + Long.parseLong(parse[2]);
        millis = 100 * millis + Long.parseLong(parse[3]);
        millis = 10 * millis + temp.getTime();
        return millis;
    }

    /**
     * Gets a host associated with the context for this monitor
     * @return
     */
    private HostServer findHost() {
        Hashtable<ServicePoint, Vector<HostServer>> targets = mi.getTargets();
        if(targets == null) return null;
        Vector<HostServer> hst =null;
        Enumeration<ServicePoint> spi = targets.keys();
        while (spi.hasMoreElements()) {
            ServicePoint point = spi.nextElement();
            // All four of context, product, system and server must match; & evaluates every
            // comparison.
            if (point.context.equals(contextName) & point.product.equals(productName) &
                    point.system.equals(systemName) & point.server.equals(serverName)){
                // These values are set only here, so they stay null until the first successful
                // host lookup.
                zosSysName = point.sysname;
                sysPlex = point.sysplex ;
                hst = targets.get(point);
                // Only the first host of the matching service point is used. A matching point with
                // no host list ends the search with null.
                if (hst != null)
                    return hst.get(0);
                return null;
            }
        }
        return null; //No application context found for this view
    }

}
