package com.zaldetra.mainview.dataserver;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.Timer;

/**
 * This class keeps track of things like the last selected time zone for the clock display and
 * the previously displayed windows for the data explorer.  
 */
public class DSPreferences extends Properties
{
	File preferenceFile;
	DataServer ds;
	boolean suspended;
	boolean dirty;
	Timer timer;
	
	public DSPreferences(DataServer ds)
	{
		// Each change restarts this 5000 ms timer, so a burst of changes is written once, 5
		// seconds after the last one.
		timer    = new Timer(5000, new Saver());
		suspended = false;
		dirty    = false;

		String fileName = "DataServer.ini";

		this.ds = ds;
		String pathName;
		try
		{
			// Preferences live in DataServer.ini under MAINVIEW in the user's home directory.
			pathName = System.getProperty("user.home") + File.separator + "MAINVIEW";
		}
		catch (Exception e)
		{
			ds.log.log(Level.SEVERE, "Unable to access properties", e);
			return;
		}

		preferenceFile = new File(pathName);
		try
		{
			preferenceFile = new File(preferenceFile.getCanonicalPath(), fileName);
		}
		catch (Exception e)
		{
			ds.log.log(Level.SEVERE, "Unable to find directory " + preferenceFile.getPath(), e);
			return;
		}
		
		if (preferenceFile.exists())
		{
			InputStream i;
			try
			{
				i = new FileInputStream(preferenceFile);
			}
			catch (Exception e)
			{
				ds.log.log(Level.SEVERE, "Unable to read preferences", e);
				return;
			}
			try
			{
				// Loading under suspension and then clearing dirty keeps a plain read from
				// scheduling a write.
				suspended = true;
				this.load(i);
				i.close();
				dirty = false;
			}
			catch (Exception e)
			{
				ds.log.log(Level.SEVERE, "Error loading preferences", e);
			}
			suspended = false;
		}
		else	// Try to create the directory to avoid errors later
		{
			try
			{
				File dirFile = new File(preferenceFile.getParent());
				if (!dirFile.exists())
				{
					// mkdir creates only the last level; the home directory must already exist.
					if (!dirFile.mkdir())
						ds.log.severe("Unable to create preferences directory " + dirFile);
					else
						ds.log.config("Created preferences directory " + dirFile);
				}
			}
			catch (Exception e)
			{
				ds.log.severe("Error creating preferences directory: " + e);
			}
		}
	}
	
	/**
	 * Disable the deferred save operation
	 * @param x  true to suspend OR false to activate
	 */
	public void suspend(boolean x)
	{
		// Resuming with unsaved changes starts the delayed save.
		suspended = x;
		trysave();
	}
	
	/**
	 * Save users preferences to be fetched when we are next run
	 * @param key     the name of the preference to set
	 * @param value   the value to associate with the key
	 * @return 		  the previous value of the specified key in this property list, or null if it did not have one.
	 */
	public synchronized String put(String key, String value)
	{
		// An unchanged value returns null instead of the old value and marks nothing dirty.
		if (this.containsKey(key) && this.get(key).equals(value))
			return null;			// key exists and matches value
		Object answer = null;
		// Properties holds no null values, so putting null removes the key.
		if (value == null)
			answer = super.remove(key);	// NULL values are not allowed - accomplish same behavior by removing key
		else
			answer = super.put(key, value);
		this.dirty = true;
		trysave();
		return (String) answer;
	}
	
	public String get(String key)
	{
		return (String)super.get(key);
	}

	/**
	 * Remove the specified key, if it exists. If it doesn't, null is returned.
	 * @param  key 		the key to remove
	 * @return previous value of the key
	 */
	@Override
	public synchronized Object remove(Object key)
	{
		if (!this.containsKey(key))
			return null;
		Object answer = super.remove(key);
		this.dirty = true;
		trysave();
		return answer;
	}

	/**
	 * Resets the preference properties to its initial empty state
	 */
	@Override
	public synchronized void clear()
	{
		super.clear();
		this.dirty = true;
		trysave();
	}

	/**
	 * Allow the caller to request a save of the data whenever appropriate as long as it doesn't happen too often.
	 */
	private void trysave()
	{
		if (suspended)
			return;
		if (!dirty) return;
		// Disable the timer if already running, and set for additional 5 seconds
		timer.stop();
		timer.setDelay(5000);
		timer.start();
	}	
	
	/**
	 * Save the content of this property list to disk
	 */
	public synchronized void save()
	{
		// A save while suspended is skipped, not postponed.
		if (suspended)
			return;
		ds.log.fine("Saving " + this.size() + " preferences to " + preferenceFile);

		try (OutputStream o = new FileOutputStream(preferenceFile))
		{
			super.store(o, "MAINVIEW Data Server");
		}
		catch (Exception e)
		{
			ds.log.log(Level.SEVERE, "Unable to save preferences: ", e);
		}
	}
	
	private class Saver implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent e)		
		{
			// Stopping makes each burst of changes save only once.
			timer.stop();			// Shouldn't be called again
			save();
		}
	}

}
