/*
 * Simulates a host connection by answering conversation requests from a Properties table instead
 * of a network. `connect` copies the host level and names from the properties and marks the server
 * connected and functional. `conversationFactory` hands out `SimConv` instances, which share the
 * simulator's properties and log. A conversation needs `access` (context, product) and then
 * `viewSet` (view) before `dataGet`, `mapGet` or `extractSymbol`, because those methods build
 * their property keys from the fields set by these two calls. Action, dictionary and stream
 * requests are only logged.
 */
package com.zaldetra.mainview.nvbapi;

import com.zaldetra.mainview.VersionNumber;

import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * This is a debug class to simulate a host connection.
 */
public class Simulator extends HostServer
{
	/**
	 * Property table read for host identity, view existence, data, maps and symbols. View-related
	 * keys are upper-cased before lookup, so those entries must be stored in upper case.
	 */
	private Properties base = null;

	public Simulator(Object logger, Properties prop)
	{
		// `connect` never uses these connection values; the host identity comes from the
		// properties instead.
		super(logger, "SIM", "127.0.0.0", 3940, "USER", "PASSWORD");	// Just to initialize the log
		log.info("Starting simulator " + name);
		base = prop;
	}

	/**
	 * Simulate a connection. The host level and names are taken from the simulator properties.
	 */
	public XML connect() throws IOException
	{
		log.debug(name + ": Connected");
		// The properties must supply `hostLvl`, `hostName` and `canonicalHostName`.
		hostLvl = new VersionNumber(base.getProperty("hostLvl"));
		hostName = base.getProperty("hostName");
		canonicalHostName = base.getProperty("canonicalHostName");
		connected = true;
		functional = true;
		// No reply document is produced, so callers of `connect` receive null.
		return null;
	}

	/**
	 * Simulate a disconnect from the server.
	 */
	@Override
	public void disconnect()
	{
		connected = false;
		functional = false;
		log.debug(name + ": Disconnected");
	}

	@Override
	public Conversation conversationFactory()
	{
		log.debug(name + ": Creating conversation");
		return new SimConv(this);
	}

	private class SimConv extends Conversation
	{
		String context = null;
		String system = null;
		String product = null;
		ViewDefinition view = null;
		/**
		 * Zero means `timeSet` has not supplied a time, so `dataGet` stamps data with the current
		 * clock.
		 */
		long time = 0L;
		Simulator sim;
		/**
		 * Cached map, cleared by `access` and `viewSet` so that a new view reloads it.
		 */
		private XML currentMap = null;
		private DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
		private DateFormat df2 = new SimpleDateFormat("HH:mm:ss");

		public SimConv(Simulator s)
		{
			sim = s;
		}

		@Override
		public XML access(String context, String system, String server, String product) throws IOException
		{
			this.context = context;
			this.system = system;
			this.product = product;
			currentMap = null;

			String msg = context + "." + system + "." + product;
			Simulator.this.log.debug(Simulator.this.name + ": Access to " + msg);
			return null;
		}

		@Override
		void viewSet(XML vs, ViewDefinition view, boolean returnAll) throws IOException
		{
			// A view with any parameter element is rejected before any state changes.
			XML vp = vs.findElement("view=parm");
			if (vp != null)
			{
				throw new IOException("Simulator does not support view parameters");
			}
			Simulator.this.log.debug(Simulator.this.name + ": Setting view to " + view.name);
			this.view = view;
			currentMap = null;

			// The rewrite is stored in the field, so later `dataGet` and `mapGet` calls also use
			// `UNKNOWN`. For example, context `*`, product `ops` and view `tasks` give the key
			// `UNKNOWN.OPS.TASKS`.
			if (context.equals("*"))
			{
				context = "UNKNOWN";	// Enable simulation of these
			}
			String key = (context + "." + product + "." + view.name).toUpperCase();
			// The property's value is only tested for presence. The view exists exactly when this
			// key is defined.
			String t = Simulator.this.base.getProperty(key);
			if (t == null)
			{
				throw new ViewNotFoundException(context, view.name);
			}
		}

		/**
		 * Set the time used for the date and time stamps of simulated data.
		 */
		@Override
		public void timeSet(long time) throws IOException
		{
			Simulator.this.log.debug(Simulator.this.name + ": Setting time");
			this.time = time;
		}

		@Override
		public void actionExecute(String command, String[] parms) throws IOException
		{
			Simulator.this.log.info(Simulator.this.name + ": requesting action " + command);
		}

		@Override
		public void actionExecute(int row, String command) throws IOException
		{
			Simulator.this.log.info(Simulator.this.name + ": requesting action " + command);
		}

		@Override
		public void actionExecute(int row, String command, String parm) throws IOException
		{
			Simulator.this.log.info(Simulator.this.name + ": requesting action " + command);
		}

		@Override
		public void actionExecute(int row, String command, String[] parms) throws IOException
		{
			Simulator.this.log.info(Simulator.this.name + ": requesting action " + command);
		}

		@Override
		public void actionExecute(String command, String parm) throws IOException
		{
			Simulator.this.log.info(Simulator.this.name + ": requesting action " + command);
		}

		@Override
		public void actionExecute(String command) throws IOException
		{
			Simulator.this.log.info(Simulator.this.name + ": requesting action " + command);
		}

		@Override
		public XML dataGet(int type, String startRow, String numRows, String qwhere, String where) throws IOException
		{
			String key;
			// Later pages use a key with the start row and a trailing dot. For example, row 51
			// gives `CTX.PROD.VIEW.51.`, and `buildSim` then appends 1, 2, ... to it for
			// continuation lines.
			if (startRow.equals("1"))
			{
				key = (context + "." + product + "." + view.name).toUpperCase();
			}
			else
			{
				key = (context + "." + product + "." + view.name + "." + startRow + ".").toUpperCase();
			}
			Simulator.this.log.debug(Simulator.this.name + ": dataGet retrieving " + key + " startRow = " + startRow + " numRows = " + numRows);
			String t = Simulator.this.base.getProperty(key);
			if (t != null)
			{
				XML n = buildSim(key);
				// The first child inside the `nvbapi` wrapper is the data element handed back.
				XML data = n.getElement(0);

				// Adjust datetime stamp
				Date dt = new Date();
				if (time != 0L)
				{
					// This rounds up to the next 300000 ms boundary strictly after `time`. For
					// example, 700000 gives 2+1=3, then 900000, and an exact boundary such as
					// 600000 also advances to 900000.
					long adjust = time / 300000 + 1;	// 300s increments
					adjust *= 300000;	// 300s increments
					dt = new Date(adjust);
				}
				data.setAttribute("local-date", df1.format(dt));
				data.setAttribute("local-time", df2.format(dt) + ":00");
				Simulator.this.log.debug(Simulator.this.name + ": Getting data for " + key + " at " + dt.toString());

				return data;
			}

			throw new IOException(Simulator.this.name + ": requesting data from " + key);
		}

		private XML buildSim(String key) throws IOException
		{
			// Joins the lines stored under `key`, `key1`, `key2`, ... inside an `nvbapi` wrapper
			// and parses the result as XML. For example, A=`<data>`, A1=`<row/>`, A2=`</data>`
			// stops after A2.
			StringBuffer buff = new StringBuffer(200);
			buff.append("<nvbapi>");
			String t = Simulator.this.base.getProperty(key);
			// `mapGet` relies on this null to report a missing map. `dataGet` only calls this
			// method after checking that the key exists.
			if (t == null)
				return null;	// No simulator tags available
			int i = 1;
			while (t != null)
			{
				buff.append('\n');
				buff.append(t);
				// A line starting with a closing tag ends the sequence even if higher-numbered
				// keys exist. A missing numbered key also ends it.
				if (t.startsWith("</"))
				{
					t = null;
				}
				else
				{
					t = Simulator.this.base.getProperty(key + i);
				}
				i++;
			}
			buff.append("</nvbapi>");
			return new XML(new StringReader(buff.toString()));
		}

		@Override
		public String extractSymbol(String symbol) throws IOException
		{
			// Unlike the data and map keys, symbol keys leave out the context.
			String key = (product + "." + view.name + "." + symbol).toUpperCase();
			Simulator.this.log.debug(Simulator.this.name + ": Extracting symbol " + key);
			String sym = Simulator.this.base.getProperty(key);
			if (sym != null)
			{
				return sym;
			}
			throw new IOException(Simulator.this.name + ": requesting symbol " + key);
		}

		@Override
		public String[] extractMessages() throws IOException
		{
			Simulator.this.log.debug(Simulator.this.name + ": Extracting messages");
			// The simulator never produces messages.
			return new String[0];
		}

		@Override
		public XML mapGet(boolean hyperlinks) throws IOException
		{
			// The cached map is reused until `access` or `viewSet` clears it.
			if (currentMap != null)
				return currentMap;

			String key = (context + "." + product + "." + view.name + ".MAP").toUpperCase();
			Simulator.this.log.debug(Simulator.this.name + ": Retrieving " + key);
			XML n = buildSim(key);
			if (n != null)
			{
				currentMap = n.getElement(0);
				return currentMap;
			}
			throw new IOException(Simulator.this.name + ": requesting map of " + key);
		}

		@Override
		public HostServer getHost()
		{
			return sim;
		}

		@Override
		public void dictionarySet(String symbol, String value) throws IOException
		{
			Simulator.this.log.info(Simulator.this.name + ": setting symbol " + symbol + " to \"" + value + "\"");
		}

		@Override
		public void streamSend(String sname, String stream) throws IOException
		{
			Simulator.this.log.info(Simulator.this.name + ": sending stream " + sname);
		}
	}
}
