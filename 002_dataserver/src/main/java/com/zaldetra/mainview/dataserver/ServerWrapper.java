package com.zaldetra.mainview.dataserver;

import com.zaldetra.mainview.VersionNumber;
import com.zaldetra.mainview.nvbapi.Conversation;
import com.zaldetra.mainview.nvbapi.ConversationListener;
import com.zaldetra.mainview.nvbapi.ConversationWriter;
import com.zaldetra.mainview.nvbapi.HostErrorMessage;
import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.LiveServer;
import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.XML;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.Timer;

/**
 * ServerWrapper extends NVBAPI LiveServer with the dataserver specific logon processing,
 * reconnect retries and heartbeat monitoring.
 * 
 */
public class ServerWrapper extends LiveServer {
	protected XML host; // server descriptor in config file
	private DataServer ds;

	private static final int reconnectInterval = 5 * 60 * 1000; // 5 minutes
	private Timer ticker; // retry automation
	private String c1, c2; // encoded password
	protected boolean keep; // keep password in config?
	/**
	 * The 32 characters of ch are the digit set of code1 and code2: each code character carries 5
	 * bits as its index in ch.
	 */
	private static final String ch = "PACK1MYBO2XWIT3HFVR4DZEN5LQUJ6GS"; // password
	// encoding
	public Hashtable<ServicePoint, Vector<HostServer>> serverCacheTargets = new Hashtable(); // cache
																							// metadata
	public long LastCacheTargetInitialization = 0L;
	private Socket heartBeatControl=null;
    private  OutputStream heartBeatOut;
    private  InputStream heartBeatIn;
    int timeoutInterval=120000;
    
    private VersionNumber protocolLevel = new VersionNumber(6, 0, 0);
    
	// single thread scheduler running the heartbeat task
	private ScheduledExecutorService timerHeartBeatScheduler = Executors
			.newSingleThreadScheduledExecutor();
	private Runnable tickerHeartBeatTask;
	private ScheduledFuture tickerHeartBeatHandle = null;
	public boolean serverGotDisconnected = false;
	
	/**
	 * Static, so across all hosts only one password dialog is open at a time.
	 */
	private static Object logonLock = new Object();
	StringBuffer passPhraseEncrypted = new StringBuffer();
	StringBuffer userNameEncrypted = new StringBuffer();
	StringBuffer passPhraseDecrypted = new StringBuffer();
	String passPhraseSegments = "";
	String passPhraseDecryptedSegment = "";
	String userNameDecryptedSegment = "";
	private static final String blanks="          ";
	/** Capture of the host's replies, or null */
	private final ConversationListener writer;
	
	
	public ServerWrapper(DataServer dataServer, String hostName, String hostAddress, int hostPort, XML host,
	              ConversationListener writer) {
		super(dataServer.log, hostName, hostAddress, hostPort, null, null, writer);
		ds = dataServer;
		this.writer = writer;
		this.host = host;
		setUserID(host.getAttribute("userid"));
		c1 = host.getAttribute("code1");
		c2 = host.getAttribute("code2");
		
		// When code1 is present, the decoded user ID replaces the userid attribute set above.
		if (c1 != null) {
			decryptPassPhrase();
		}
		
		// The first logon attempt is queued as soon as the wrapper exists, because the ticker's
		// initial delay is 0.
		startTicker();
		
	}

	/**
	 * Synchronized so ticker-driven Connector threads and direct calls never log on at the same
	 * time. If the user cancels the password dialog, the control response is returned without
	 * logging on.
	 */
	public synchronized XML connect() throws IOException {
		XML ctrlResp = openControl();
		String errmsg = "";
		do {
			passwordRequest(errmsg);
			errmsg = "";
			
			if (getPassword() == null)
				return ctrlResp;
			try {
				super.connect();
				
			} catch (IOException e) {
				// Only a host error message leads to another prompt, which shows its text; any
				// other I/O failure ends the attempt.
				if (!(e instanceof HostErrorMessage))
					throw e;
				setPassword(null);
				errmsg = e.getMessage();
			}

		} while (errmsg.length() > 0);
		// Reconnect retries stop only after a successful logon; a cancelled or failed attempt
		// leaves the ticker running.
		ticker.stop();
		updateConfig();
		if (writer instanceof ConversationWriter) { // a capture replays with the host's name and level
			((ConversationWriter) writer).captureHostName(getName(), getCanonicalHostName());
			((ConversationWriter) writer).captureHostLvl(getHostLvl());
		}
		
	      // The heartbeat is scheduled once per wrapper; later reconnects reuse the task already
	      // running.
	      if (this.tickerHeartBeatTask == null) {
	            this.tickerHeartBeatTask = new HeartBeat(this);
	            this.tickerHeartBeatHandle  = this.timerHeartBeatScheduler.scheduleAtFixedRate(this.tickerHeartBeatTask, 0L, DataServer.heartBeatInterval, TimeUnit.MILLISECONDS); // schedule the task with a timer - go into heart beat
	         }  
	        Thread.yield();
		ds.lastHostPoll = 0;

		ds.getTargets();
		
		
		return ctrlResp;
	}

	protected void passwordRequest(String errmsg) {
		// If no password - query user

		
		DialogPassword dp = null;
		synchronized (ServerWrapper.logonLock) {
			// A password that is already set, such as one decoded from config, skips the dialog.
			if (getPassword() == null) {
				
				/** Pass phrase enabled - use the pass phrase form of the dialog */
				if(this.passPhrase!=null && this.passPhrase.equals("y")){
					dp = new DialogPassword(ds, this, errmsg, true);
				}
				else{
					dp = new DialogPassword(ds, this, errmsg, false);
				}
				dp.setVisible(true);
				// A password still null after the dialog closes counts as a cancelled logon.
				if (getPassword() == null) {
					disconnect();
					ds.log.info("User cancelled logon to " + getName());
					return;
				} else {
					// keep password checked - may want to update config.xml
					if (keep)
						encryptPassPhrase();
					else { // don't keep - remove if already kept
						// With the codes cleared, updateConfig writes the plain userid instead of
						// code1 and code2.
						c1 = null;
						c2 = null;
					}
				}
			}
		}
	}

	/** Deobfuscate password
	 * 
	 */
	private void deobfuscate() {
		// This form decodes only the first 13 characters of each code and cuts both values at the
		// first blank.
		StringBuffer u = new StringBuffer(9);
		StringBuffer p = new StringBuffer(9);
		int bit = 1;
		char uv = 0, pv = 0;
		// 13 characters x 5 bits = 65 bits; every 8 bits close one byte, so u and p each get 8
		// characters and the 65th bit is dropped.
		for (int i = 0; i < 13; i++) // process 13 bytes of encoded password
		{
			for (int j = 0; j < 5; j++)// each has 5 bits
			{
				int bi = i * 5 + j;
				// check for un-encoded data
				boolean even = (bi & 1) == 0;
				int x = ch.indexOf(c1.charAt(i));
				int y = ch.indexOf(c2.charAt(i));
				// 'rotate' encoded values
				x = (32 + x - i) % 32;
				// Reverses the 31 - n used for code2.
				y = 31 - y;
				// check high bit of 'x' - mask if 'even' set 'uv' high bit
				// otherwise set 'pv' high bit
				if ((x & (16 >> j)) != 0)
					if (even)
						uv += bit;
					else
						pv += bit;
				// same for 'y'
				if ((y & (16 >> j)) != 0)
					if (even)
						pv += bit;
					else
						uv += bit;
				// start next username/password bit
				bit += bit;
				// done with current byte?
				if (bit == 256) {
					// add to output arrays, reset
					u.append(uv);
					p.append(pv);
					uv = 0;
					pv = 0;
					bit = 1;
				}
			}
		}
		// setup id and password, removing padding blanks
		int uend = u.indexOf(" ");
		if (uend < 0)
			uend = 8;
		int pend = p.indexOf(" ");
		if (pend < 0)
			pend = 8;
		setUserID(u.substring(0, uend));
		setPassword(p.substring(0, pend));
	}

	/**
	 * Obfuscate password
	 */
	private void obfuscate() {
	
		// The blank marks the end of the id. Only characters 0-8 are read, since bi / 8 is at most
		// 64 / 8 = 8.
		String un = (getUserID() + " " + ch).substring(0, 9);
		String upp = "";

		
		
		/** Pass phrase enabled - keep the whole value */
		if(this.passPhrase!=null && this.passPhrase.equals("y")){
			// Only characters 0-8 are read here too, so this gives the same codes as the truncated
			// form.
			upp = getPassword()+ " " + ch;			
		}else{
			upp = (getPassword() + " " + ch).substring(0, 9);
		}
		

		StringBuffer cu = new StringBuffer(13);
		StringBuffer cp = new StringBuffer(13);
		
		for (int i = 0; i < 13; i++) // perform on each letter in password
		{
			int m = 0, n = 0;
			for (int j = 0; j < 5; j++) // each letter has 5 bits
			{
				// Bits enter from the high end, matching the 16 >> j test in the decoder.
				m += m;
				n += n;
				// use internal bit index to determine even/odd and select
				// matching input character from userid or password
				int bi = i * 5 + j;
				boolean even = (bi & 1) == 0;
				// Input bytes are read low bit first (bi % 8); at even positions the id bit goes
				// to m and the password bit to n, and odd positions swap them.
				char u = un.charAt(bi / 8);
				char p = upp.charAt(bi / 8);
				// check if high bit for corresponding byte is set
				if ((u & (1 << (bi % 8))) != 0)
					if (even)
						m++;
					else
						n++;
				if ((p & (1 << (bi % 8))) != 0)
					if (even)
						n++;
					else
						m++;
			}
			cu.append(ch.charAt((i + m) % 32)); // add back to encoded userid,
			// in reverse
			cp.append(ch.charAt(31 - n)); // and password
		}
		c1 = cu.toString();
		c2 = cp.toString();
	}
	/**
	 * Deobfuscate one 13-character segment of the encoded user id and password.
	 * Empty arguments fall back to the stored codes.
	 */
	private String[] deobfuscate(String passWord, String userName) {
		StringBuffer u = new StringBuffer(9);
		StringBuffer p = new StringBuffer(9);
		int bit = 1;
		char uv = 0, pv = 0;
		for (int i = 0; i < 13; i++) // process 13 bytes of encoded password
		{
			for (int j = 0; j < 5; j++)// each has 5 bits
			{
				int bi = i * 5 + j;
				// check for un-encoded data
				boolean even = (bi & 1) == 0;
				
				// A non-empty argument must have at least 13 characters.
				int x;
				if(userName.isEmpty())
					x = ch.indexOf(c1.charAt(i));
				else{
					x = ch.indexOf(userName.charAt(i));
				}
				int y;
				if(passWord.isEmpty()){
					y = ch.indexOf(c2.charAt(i));
				}
				else{
					y = ch.indexOf(passWord.charAt(i));
				}
				
				// 'rotate' encoded values
				x = (32 + x - i) % 32;
				y = 31 - y;
				// check high bit of 'x' - mask if 'even' set 'uv' high bit
				// otherwise set 'pv' high bit
				if ((x & (16 >> j)) != 0)
					if (even)
						uv += bit;
					else
						pv += bit;
				// same for 'y'
				if ((y & (16 >> j)) != 0)
					if (even)
						pv += bit;
					else
						uv += bit;
				// start next username/password bit
				bit += bit;
				// done with current byte?
				if (bit == 256) {
					// add to output arrays, reset
					u.append(uv);
					p.append(pv);
					uv = 0;
					pv = 0;
					bit = 1;
				}
			}
		}
		// setup id, removing padding blanks
		int uend = u.indexOf(" ");
		if (uend < 0)
			uend = 8;
		String[] returnedUserAndPass = new String[2];
		
		returnedUserAndPass[0]= u.substring(0, uend);
		// The password part keeps its padding; decryptPassPhrase strips trailing blanks only after
		// joining all segments, so blanks inside a pass phrase survive.
		returnedUserAndPass[1] = p.toString();
		return returnedUserAndPass;
	}

	/**
	 * Obfuscate password
	 * @param passPhrase 8-character password segment
	 */
	private String obfuscate(String passPhrase) {
	
		String un = (getUserID() + " " + ch).substring(0, 9);
		
		String upp = (passPhrase + " " + ch).substring(0, 9);

		StringBuffer cu = new StringBuffer(13);
		StringBuffer cp = new StringBuffer(13);
		
		for (int i = 0; i < 13; i++) // perform on each letter in password
		{
			int m = 0, n = 0;
			for (int j = 0; j < 5; j++) // each letter has 5 bits
			{
				m += m;
				n += n;
				// use internal bit index to determine even/odd and select
				// matching input character from userid or password
				int bi = i * 5 + j;
				boolean even = (bi & 1) == 0;
				char u = un.charAt(bi / 8);
				char p = upp.charAt(bi / 8);
				// check if high bit for corresponding byte is set
				if ((u & (1 << (bi % 8))) != 0)
					if (even)
						m++;
					else
						n++;
				if ((p & (1 << (bi % 8))) != 0)
					if (even)
						n++;
					else
						m++;
			}
			cu.append(ch.charAt((i + m) % 32)); // add back to encoded userid,
			// in reverse
			cp.append(ch.charAt(31 - n)); // and password
		}
		// c1 and c2 are overwritten with this segment's codes, and only c2 is returned.
		c1 = cu.toString();
		c2 = cp.toString();
		return c2;
	}
	
	/**
	 * Decrypt password parts from config.xml file to their plain text format before authenticating them against
	 * LS.
	 */
	public void decryptPassPhrase(){
		
		String[] decryptedValues =new String[2];
		
		
		// Segments are 13 characters each, e.g. a 39-character code2 gives 3 segments and 24
		// decoded characters. code1 must be at least as long as code2.
		int passPhraseSegmentsCounter = c2.length()/13;
		
		for(int i=0; i<passPhraseSegmentsCounter; i++ ){
			
			passPhraseDecryptedSegment = c2.substring(i*13, (i*13)+13);
			userNameDecryptedSegment =  c1.substring(i*13, (i*13)+13);
			
			decryptedValues =deobfuscate(passPhraseDecryptedSegment, userNameDecryptedSegment);
			passPhraseDecrypted.append(decryptedValues[1]);
		}
		
		 // The user ID comes from the last segment decoded.
		 setUserID(decryptedValues[0]);
		 // This removes the blank padding added by encryptPassPhrase; a password that itself ends
		 // in blanks loses them as well.
		 setPassword(passPhraseDecrypted.toString().stripTrailing());
		
	}
	
	/**
	 * Encrypt the password in 8-character segments so it can be kept in the
	 * config.xml file.
	 */
	public void encryptPassPhrase(){
		String phrase = getPassword(); 
		// One more segment than full 8-character blocks, e.g. 20 characters gives 3: 0-8, 8-16,
		// and 16-24 after blank padding. With 16 characters the third, all-blank segment reaches
		// the break, so 2 are written. An empty password yields empty codes.
		int passPhraseSegmentCount =  phrase.length()/8+1;
		
		// start from empty buffers so a retried logon doesn't append to earlier codes
		passPhraseEncrypted.setLength(0);
		userNameEncrypted.setLength(0);
		
		for(int i=0; i<passPhraseSegmentCount; i++ ){
			if(phrase.substring(i*8).length()<8)
			{
				phrase = phrase+ blanks;
			}
			if(phrase.substring(i*8).trim().isEmpty()){
				break;
			}
			passPhraseSegments = phrase.substring(i*8, (i*8)+8);	
			String result = obfuscate(passPhraseSegments);
			 
			 
			 passPhraseEncrypted.append(result);
			 // c1 holds this segment's id code, so code1 grows by 13 characters per segment in
			 // step with code2.
			 userNameEncrypted.append(c1);
			 
		}
		setC2(passPhraseEncrypted.toString());
		setC1(userNameEncrypted.toString());
		
				 
	}
	
	public synchronized void setC2(String passPhraseEncrypted){
		c2 = passPhraseEncrypted;
	}
	public synchronized void setC1(String userNameEncrypted){
		c1 = userNameEncrypted;
	}

	/**
	 * The host element is rebuilt from address, port, name and either the codes or the userid; any
	 * other attribute of the old element is not carried over.
	 */
	public void updateConfig() {
		XML newHost = new XML("host");
		newHost.setAttribute("address", getAddr());
		newHost.setAttribute("port", "" + getPort());
		newHost.setValue(getName());
		if (c1 != null) {
			newHost.setAttribute("code1", c1);
			newHost.setAttribute("code2", c2);
		} else if (getUserID() != null)
			newHost.setAttribute("userid", getUserID());
		XML hl = ds.config.findElement("hosts");
		// The match is by element value equal to this server's name; with no match nothing is
		// saved and a severe message is logged.
		for (int i = 0; i < hl.size(); i++)
			if (hl.getElement(i).getValue().equals(getName())) {
				hl.set(i, newHost);
				host = newHost;
				ds.saveConfig();
				return;
			}
		ds.log.severe("Unable to update configuration for host " + getName());
	}

	protected void startTicker() {
		if (ticker != null)
			ticker.stop();
		// The Swing Timer fires on the event dispatch thread every five minutes.
		ticker = new Timer(reconnectInterval, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (!isConnected()) {
					// The logon runs on a Connector thread so the event thread is not held during
					// the network exchange.
					asynchConnect();
				}
			}

		});
		ticker.setInitialDelay(0);
		ticker.start();
	}

	public void asynchConnect() {
		new Connector(getName()).start();
	}
	
	
	
	

	public void heartBeatCancel() {
		if (this.tickerHeartBeatHandle != null) {
			// true interrupts a heartbeat check already in progress.
			this.tickerHeartBeatHandle.cancel(true);
		} 

		if (timerHeartBeatScheduler != null) {
			// Once shut down, the scheduler accepts no new tasks.
			this.timerHeartBeatScheduler.shutdown();
		} 

		
		if (ticker != null) {
			if (ticker.isRunning())
				ticker.stop();
		}

	}

	/**
	 * Worker thread to run connects a background
	 *
	 */
	protected class Connector extends Thread {
		public Connector(String hostName) {
			super(hostName);
		}

		public void run() {
			try {
				connect();
			} catch (IOException e) {
				ds.log.severe("Error connecting to " + getName() + ": " + e.toString());
			}
		}
	}
	
	
	
	/**
	 * Test if the LS server is still responding (i.e. not hanging).
	 *
	 */
	private class HeartBeat implements Runnable {
		/**
		 * The conversation is kept across beats and recreated only after a failure.
		 */
		Conversation conv = null;
		ServerWrapper sw = null;
		boolean connected = true;
		int i = 0;
		
		/**
		 * Default Constructor
		 */
		public HeartBeat() {
	
		}

		public HeartBeat(ServerWrapper serverWrapper) {
			sw = serverWrapper;
			ds.log.info("Sending HeartBeat... " + sw.getName()+ " " + sw.getCanonicalHostName() + ": " + sw.getPort());
		}

	      /**
	       * Send status request to test connection to server and update connection status.
	       */
		public void run() {
			
			  /** Connected to Target */
			 if ( connected ) {
				// Only IOException is caught; any other exception escaping run stops the
				// fixed-rate schedule for good.
				try {
					if ( conv == null )
						conv = sw.conversationFactory();
					conv.extractSymbol("status");
				} catch ( IOException e ) {

					// From here on each beat calls refreshSession instead of the status request,
					// until one succeeds.
					connected =false;
					conv = null;
					serverGotDisconnected = true;
					sw.disconnect();
					
					ds.log.severe("Server not responding to heartbeat " + sw.getName() + " " + sw.getCanonicalHostName() + ": " + sw.getPort());
				
				}
				i++;
			} 
			/** Not Connected to Target*/
			else {
				try {
					sw.refreshSession();
					connected=true;
					ds.log.info("Sending HeratBeat  - server reconnected... " + sw.getName()+ " " + sw.getCanonicalHostName() + ": " + sw.getPort());
	
				} catch ( IOException e ) {}
			}

		}
	}

	


}
