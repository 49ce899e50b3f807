package com.zaldetra.mainview.dataserver;

import bsh.EvalError;
import bsh.Interpreter;

import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.ViewDefinition;
import com.zaldetra.mainview.nvbapi.XML;

import java.util.Hashtable;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The DataServer functions made available to the beanshell support, together
 * with the factory for the shell interpreter.
 */
public interface MonitorInterface {
	/** We store the timestamps in US formats so we have a standard convention. */
	public static final Locale loc = Locale.US;

	// Some functions, from the dataserver class, that live here
	// so that beanshell functions can use them.

	// Schedule a garbage collection
	public void scheduleGC();

	// Some simple access methods
	public Logger getLog();

	public XML getConfig();

	// A subroutine to flush the current config data back to disk.
	public void saveConfig();

	// And two methods to control the display/dismissal of the animated icon
	// onscreen
	public void showActivity(String activity, HostServer host);

	/**
	 * Takes only the activity string, which pairs it with the earlier showActivity call.
	 */
	public void endActivity(String activity);

	// SOC methods
	public Vector<HostServer> getHosts();

	/**
	 * Each service point maps to its own list of hosts.
	 */
	public Hashtable<ServicePoint, Vector<HostServer>> getTargets();

	public Vector<Exit> getExits();

	/**
	 * As a TreeSet, it returns views in sorted order and drops any that compare equal.
	 */
	public TreeSet<ViewDefinition> getViews();

	/**
	 * Create a shell interpreter.
	 */
	public Interpreter shellFactory(String name) throws EvalError;
} // end interface MonitorInterface
