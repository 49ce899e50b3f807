package com.zaldetra.mainview.nvbapi;

import com.zaldetra.mainview.VersionNumber;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * The {@code abstract} <b>HostServer</b> class maintains a connection to a
 * remote host using a specified port. Subclasses implement connecting,
 * disconnecting and creating conversations; this class also loads the list
 * of available targets into a {@code Vector}.
 * 
 */
public abstract class HostServer {
	public static final SimpleDateFormat HOSTFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
	/**
	 * The caller's product code is appended as is, without quotes, to complete the last condition.
	 */
	private static final String CONACT_WHERE = "CMEMCTYP=DEFINED AND CMEMTSTA=ACTIVE AND CMEMNAME<>ALL AND CMEMPROD=";

	public static VersionNumber VERSION = null;

	static {
		// If the bundle is missing or its Revision is not an integer, VERSION falls back to 2.0.0.
		try {
			ResourceBundle svn = ResourceBundle.getBundle("com.zaldetra.mainview.nvbapi.svn");
			String rel = svn.getString("Revision");
			VERSION = new VersionNumber(2, 0, Integer.parseInt(rel));
		}
		catch (Exception e) {
			VERSION = new VersionNumber(2, 0, 0);
		}
	}

	/**
	 * Set only by a completed login; disconnect clears it.
	 */
	boolean connected = false;
	/* false if the host was not available */
	boolean functional = false;

	String name = null;
	String addr = null;
	int port = 0;
	String userID = null;
	String password = null;
	String newPassword = "";
	String viewDefLib = "";
	VersionNumber hostLvl; // host level
	protected String passPhrase = null;
	String hostName;
	/** DNS name best guess */
	String canonicalHostName = "unknown";
	static Charset charset = Charset.forName("ISO-8859-1");
	/** time connected */
	public long connectTime = 0;
	int timeoutInterval = 120000; // default to 2 minutes
	/** time difference between here and host */
	public long timeDelta = 0;
	protected long localTime;
	LogWrapper log = null;

	public HostServer(Object logger, String hostName, String hostAddress, int hostPort, String user, String pass) {
		// With a null logger, log stays null; every log call in these classes checks for that.
		if(logger != null) {
			this.log = LogWrapper.logWrapperFactory(logger);
		}
		this.name = hostName;
		this.addr = hostAddress;
		this.port = hostPort;
		this.userID = user;
		this.password = pass;
	}
	
	/**
	 * Connect to the host
	 *
	 * @return an XML structure with connection data
	 * @throws IOException
	 */
	abstract public XML connect() throws IOException;
	
	/**
	 * Collect the messages contained in a host reply
	 *
	 * @param packet -- structure to scan
	 * @param log -- if true, add the messages to the log file
	 * @return messages or null
	 */
	String[] getMessages(XML packet, boolean log) {
		if(packet == null) return null;

		XML m = packet.findElement("messages");
		if(m == null) return null;
		// A messages element with no children gives a zero-length array, not null, and callers
		// treat any non-null result as a failure.
		int mcnt = m.getSize();
		String[] ans = new String[mcnt];
		for(int i = 0; i < mcnt; i++) {
			ans[i] = m.getElement(i).getValue();
			if(log && this.log != null) {
				this.log.info(name + ": " + ans[i]);
			}
		}
		return ans;
	}

	/**
	 * @return the password used to connect to the host.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Set the password to be used in future connections.
	 *
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Set the new password to be used in future connections.
	 *
	 * @param password
	 */
	public void setNewPassword(String password) {
		this.newPassword = password;
	}

	/**
	 * @return the userID used to connect to the host.
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * Set the user ID to be used in future connections.
	 *
	 * @param userID
	 */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
	 * @return the addr
	 */
	public String getAddr() {
		return addr;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return the timeout interval in milliseconds. If duration > this, then the
	 *         connection is considered broken.
	 */
	public int getTimeout() {
		return this.timeoutInterval;
	}

	/**
	 * @param milliseconds If duration > this, then the connection is considered
	 *                 broken. Until this method is called, the value is 2 minutes.
	 */
	public void setTimeout(int milliseconds) {
		this.timeoutInterval = milliseconds;
	}

	/**
	 * @return the DNS name of the host.
	 */
	public String getCanonicalHostName() {
		return canonicalHostName;
	}

	/**
	 * @return the hostLvl
	 */
	public VersionNumber getHostLvl() {
		return hostLvl;
	}

	/**
	 * @return true If the server is connected to the host
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * @return false if the last exchange with the host failed. true if it worked.
	 */
	public boolean isFunctional() {
		return functional;
	}

	/**
	 * XORs each login byte with the key byte at the same position, the key repeating cyclically,
	 * and returns two uppercase hex digits per login byte. Each pair of key characters gives one
	 * key byte.
	 */
	static String encode(StringBuffer login, String key) {
		// Convert the key from a hex string into an array of shorts
		int keylen = key.length() / 2;
		short[] bkey = new short[keylen];
		StringBuffer temp = new StringBuffer(); // variable length StringBuffer
		// turn string into byte array
		byte[] bytes = login.toString().getBytes(HostServer.charset);
		// turn the hex string into an integer array
		for(int i = 0; i < bkey.length; i++) {
			// A key byte is 16 times the position of the first character in HEXDIGITS plus the
			// position of the second.
			bkey[i] = (short) ((16 * Constants.HEXDIGITS.indexOf(key.charAt(i * 2))) + Constants.HEXDIGITS.indexOf(key.charAt(i * 2 + 1)));
		}
		for(int i = 0; i < bytes.length; i++) {
			// Java bytes are signed; a byte of -1 becomes 255 so the XOR works on 0..255.
			short t = bytes[i];
			if(t < 0)
				t = (short) (256 + t);
			// add 256 so the hex string always has two significant digits
			temp.append(Integer.toHexString(256 + (t ^ bkey[i % keylen])).substring(1, 3));
		}
		// Example: byte 0x41 with key byte 0x0F gives 0x4E; 256 + 0x4E is "14e", the middle digits
		// "4e" are kept, and the result reads "4E".
		return (temp.toString()).toUpperCase();
	}

	/**
	 * Disconnect from the host. All future connections will have to reconnect.
	 * Closes all open sockets.
	 */
	abstract public void disconnect();

	/**
	 * Get a list of all available MainView targets.
	 * 
	 * @return a java.util.Vector of {@link ServicePoint} objects.
	 * @throws IOException if the connection is lost
	 */
	public Vector<ServicePoint> loadTargets(Conversation conv) throws IOException {
		return loadTargets(conv, null);
	}

	/**
	 * Get a list of all available MainView targets for a specific product.
	 * [product] indicates which product's targets are retrieved when non-{@code null}; 
	 * otherwise retrieves all available targets.
	 * 
	 * @return a java.util.Vector of {@link ServicePoint} objects.
	 * @throws IOException if the connection is lost
	 */
	public Vector<ServicePoint> loadTargets(Conversation conv, String product) throws IOException {
		Vector<ServicePoint> targets = new Vector<ServicePoint>(100);
		ServicePoint sp;
		TabularView group = null;

		// The PLEXMGR access must come before both views. localTime is taken just before the
		// tgtgrp request so the clock offset can be measured around it.
		try {
			conv.access("*", "*", "*", "PLEXMGR");
			localTime = new Date().getTime();
			group = new TabularView("tgtgrp", conv, true, product==null? null: "APPLID="+product);
		}
		catch(IOException e) {
			// Any failure marks the host non-functional and rethrows; no partial list is returned.
			if(log != null) log.error("Error retrieving configuration: " + e.toString());
			functional = false;
			throw e;
		}
		long now = new Date().getTime();
		// Example: sent at 1000 and answered at 1400 gives localTime 1200; a host time of 1500
		// then gives timeDelta 300.
		localTime = (localTime + now) / 2; // average request time and reply time
		long hostTime = group.convertTime();
		timeDelta = hostTime - localTime; // number of mSec that host is ahead of me

		// Rows are numbered from 1; only rows whose status is Active, in any case, become targets.
		for(int ri = 1; ri <= group.size(); ri++) {
			sp = new ServicePoint(group, ri);
			if(sp.status.equalsIgnoreCase("Active")) { targets.add(sp); }
		}

		// Without a product, all conact rows are read with no filter.
		String where = product==null? null: CONACT_WHERE + product;
		try { group = new TabularView("conact", conv, true, where); }
		catch(IOException e) {
			if(log != null) log.error("Error retrieving configuration: " + e.toString());
			functional = false;
			throw e;
		}
		// Each context name is appended to the first target with the same system and product, so
		// contexts grows from ":" to ":A:B:". Rows matching no target are dropped.
		for(int ri = 1; ri <= group.size(); ri++) {
			String t = group.getValue(ri, "CMEMSYST");
			String p = group.getValue(ri, "CMEMPROD");

			for(int i = 0; i < targets.size(); i++) {
				sp = targets.elementAt(i);
				if(sp.system.equals(t) && sp.product.equals(p)) {
					t = group.getValue(ri, "CMEMNAME");
					sp.contexts += t;
					sp.contexts += ':';
					break;
				}
			}
		}
		return targets;
	}
	
	/**
	 * Create a conversation object capable of communicating with a MainView target
	 * 
	 * @return a Conversation object that can be used to exchange messages
	 * @throws IOException if the connection is lost
	 */
	abstract public Conversation conversationFactory() throws IOException;

	/**
	 * Set the name of the server
	 * 
	 * @param value
	 */
	public void setName(String value) {
		name = value;
	}
	
	/**
	 * Shows the host-reported system name, which is null until a control response has been read,
	 * not the user-defined name.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer(100);
		String name = getClass().getName();
		int i = name.lastIndexOf('.');
		s.append(name.substring(i+1));
		s.append(' ');
		s.append(hostName);
		s.append('(');
		s.append(addr);
		s.append(':');
		s.append(port);
		s.append(')');
		return s.toString();
	}
}
