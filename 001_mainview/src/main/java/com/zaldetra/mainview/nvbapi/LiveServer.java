package com.zaldetra.mainview.nvbapi;

import com.zaldetra.mainview.VersionNumber;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

/**
 * LiveServer -- an instance of a LiveServer represents a connection to an MDS host, and
 * services one connection at a time. To simultaneously
 * support multiple connections to the same MDS host, create several
 * instances of LiveServer
 * <p>
 *  <b>A host is made unusable by IOExceptions</b> and must be closed and reopened.
 * </p>
 */
public class LiveServer extends HostServer  {
	private Socket control = null;
	private OutputStream out;
	private InputStream in;
	/**
	 * Shared by all instances; the prefixes cycle through 0 to 98.
	 */
	private static int hostnum = 0;
	/**
	 * Starts at 6.0.0 and drops to 3.2.0 when the host answers with an id attribute; it is never
	 * raised again for this instance.
	 */
	private VersionNumber protocolLevel = new VersionNumber(6,0,0);
	/** Sequential connection ID prefix */
	private String idpfx;
	/** session token */
	String token;
	/** view capture on host requests */
	private ConversationListener capture = null;
	/** serialize connect attempts */
	private static Object connectSync = new Object();
	/** key to scramble logon info */
	private String mask = null;
	
	/**
	 * Creates an instance to represent a MDS host
	 * 
	 * @param logger
	 *            logger to use, or null
	 * @param hostName
	 *            user defined host name for this host
	 * @param hostAddress
	 *            address for the host (example: "host.example")
	 * @param hostPort
	 *            port on which the host is listening
	 * @param user
	 *            user ID of the host
	 * @param pass
	 *            unencrypted password of the host
	 * @param capture for server requests
	 */
	public LiveServer(Object logger, String hostName, String hostAddress, int hostPort, String user, String pass, ConversationListener capture) {
		super(logger, hostName, hostAddress, hostPort, user, pass);
		this.capture = capture;
	}
	
	/**
	 * Creates an instance to represent a MDS host
	 * 
	 * @param logger
	 *            logger to use, or null
	 * @param hostName
	 *            user defined host name for this host
	 * @param hostAddress
	 *            address for the host (example: "host.example")
	 * @param hostPort
	 *            port on which the host is listening
	 * @param user
	 *            user ID of the host
	 * @param pass
	 *            unencrypted password of the host
	 * @param newPassword
	 *            password to set at the next login
	 * @param capture for server requests
	 */
	public LiveServer(Object logger, String hostName, String hostAddress, int hostPort, String user, String pass, String newPassword, ConversationListener capture) {
		super(logger, hostName, hostAddress, hostPort, user, pass);
		this.newPassword = newPassword;
		this.capture = capture;
	}
	
	/**
	 * Connect to the host
	 * 
	 * @return an XML structure with connection data
	 * @throws IOException
	 */
	public XML connect() throws IOException {

		// The lock is static, so connects from every LiveServer instance run one at a time.
		synchronized(LiveServer.connectSync) {	 //serialize
			XML response = null;
			// open a socket
			XML ctrlResp = openControl();

			// openControl must run first: it sets mask and may lower protocolLevel, which decides
			// the field format below. With a socket already open it returns null and the earlier
			// mask is kept.
			StringBuffer login = new StringBuffer(64); //variable length StringBuffer
			logBuild(login, userID, 7);
			logBuild(login, password, 8);
			// The new-password field exists only at protocol level 6 and above.
			if(protocolLevel.getMajor() >= 6) {
				logBuild(login, newPassword, 8);
			}
			logBuild(login, viewDefLib, 35);
			
			//send session-req to control socket
			XML sr = new XML("session-req");
			sr.setAttribute("name", encode(login, mask));
			response = send(sr, out, in, null);
			if(response == null) {
				disconnect();
				throw new IOException("No response from host " + name);
			}
			// Any messages element in the reply, even an empty one, is treated as a login failure.
			String[] msgs = getMessages(response, true);
			if(msgs != null) {
				disconnect();
				throw new HostErrorMessage(msgs);
			}
			// The socket is closed and connected stays false with no exception, so callers must
			// check isConnected.
			if(response.getTag().equals("session-resp") == false) {
				if(log != null) log.error("Unexpected login response: " + response.toString());
				disconnect();
				return ctrlResp;
			}
			token = response.getAttribute("id");
			if(log != null) log.info("Connected to " + name);
			// After a successful change the new password is the one used on later reconnects.
			if (newPassword.length() > 0) {
				password = newPassword;
				newPassword = "";
			}
			connectTime = new Date().getTime();
			connected = true;
			return ctrlResp;
		}
	}
	
	/**
	 * At level 6 and above each field is a two-digit length plus the text, e.g. "abc" becomes
	 * "03abc"; length 100 is written as "-0". Below level 6 the text is padded with spaces to len,
	 * e.g. len 7 gives "abc    ". Longer text is rejected in both formats.
	 */
	private void logBuild(StringBuffer login, String text, int len) {
		IllegalArgumentException error = new IllegalArgumentException("Login parameter too long");
		if(protocolLevel.getMajor() >= 6) {
			if(text.length()>100) {
				throw error;
			}
			if(text.length()<10) login.append('0');
			if(text.length()==100) login.append("-0"); else login.append(text.length());
			login.append(text);
		
		} else {
			if(text.length()>len) {
				throw error;
			}
			login.append(text);
			for (int i=text.length(); i<len; i++) login.append(' ');
		}
	}
		
	/**
	 * disconnect and connect again
	 * 
	 * @throws IOException
	 */
	public void refreshSession() throws IOException {
		// Disconnect first: openControl does nothing while a socket is open.
		disconnect();
		connect();
	}
	
	/**
	 * Do all but the login part of the server connect. Server replies its
	 * host name and sets {@code passPhrase} and {@code protocolLevel}
	 * 
	 * @return the host response
	 * @throws IOException 
	 */
	protected XML openControl() throws IOException {
		// An open socket means negotiation already happened; the caller gets null instead of a new
		// response.
		if(control != null) return null;
		
		XML response = null;
		try {
			// open a socket
			SocketAddress where = new InetSocketAddress(addr, port);
			control = new Socket();
			// The same interval bounds the connect and every later read.
			control.connect(where, timeoutInterval); // connect with timeout
			out = new DataOutputStream(control.getOutputStream());
			in = new DataInputStream(control.getInputStream());
			canonicalHostName = control.getInetAddress().getCanonicalHostName();
			control.setSoTimeout(timeoutInterval);
			makeHostNumber();
			if(log != null) log.debug("Connecting to \"" + name + "\" at " + addr + ":" + port + " as " + idpfx);
	
			//send control-req to negotiate version and get passphrase
			//<control-req version="1.1" country="US" language="EN"/>
			XML cr = new XML("control-req");
			// convert protocolLevel to string and truncate trailing ".0"
			String pl = protocolLevel.toString();
			cr.setAttribute("version",pl.substring(0,pl.length()-3));

			Locale locale = Locale.getDefault();
			if (locale == null)
				locale = Locale.US;
			String country = locale.getCountry();
			// If country is a 2 letter code then it is valid and we should
			// use it.
			if (country.length() != 2) {
				country = "US";
			}
			cr.setAttribute("country", country);
			String language = locale.getLanguage();
			if (language.length() != 2) {
				language = "en";
			}
			cr.setAttribute("language", language);

			response = send(cr, out, in, null);
		} catch(IOException e) {
			// Closing here resets control, so a later connect opens a fresh socket.
			disconnect();
			if(log != null) this.log.warn(name + ": " + e.toString());
			throw e;
		}
		if(response == null) {
			disconnect();
			throw new IOException("No response from host " + name);
		}
		
		String[] msgs = getMessages(response, true);
		// Host messages here surface only as a generic failure; getMessages has already logged
		// them.
		if(msgs != null) {
			disconnect();
			throw new IOException("Operation failed");
		}

		//negotiate the API version for this connection
		//<control-resp version="2.0" sysname="host.name" passphrase="..."/>
		if(response.getTag().equals("control-resp") == false) {
			if(log != null) this.log.error("Unexpected response" + response.toString());
			disconnect();
			throw new IOException(response.toString(-1));
		}
		this.hostLvl = new VersionNumber(response.getAttribute("version"));
		this.hostName = response.getAttribute("sysname");
		this.passPhrase = response.getAttribute("passphrase");
		this.mask = response.getAttribute("id"); // older versions use id instead of newid
		if(mask == null) {
			this.mask = response.getAttribute("newid");
		}
		else {
			// An id attribute switches this instance to fixed-width login fields with no
			// new-password field.
			this.protocolLevel = new VersionNumber(3,2,0);
		}
		return response;
	}	
	
	/**
	 * Atomic nextHostNumber
	 */
	private synchronized void makeHostNumber() {
		// Yields 0 through 98; once 98 has been handed out the counter wraps to 0.
		this.idpfx = (hostnum++) + ".";
		if(hostnum > 98) hostnum = 0;
	}
	
	/**
	 * Create a conversation object capable of communicating with this host
	 * 
	 * @return a Conversation object that can be used to exchange messages
	 * @throws IOException
	 */
	public Conversation conversationFactory() throws IOException {
		LiveConv conv = new LiveConv(this);
		if(capture != null) conv.addListener(capture);
		return conv;
	}
		
    /**
     * send a request to the host, wait for the reply and parse the XML.
     *
     * @param cr -- {@code XML} structure to send
     * @param sOut -- socket output stream
     * @param sIn -- socket input stream
     * @param conv -- conversation whose listeners are notified, or null
     * @return null -or- the parsed {@code XML} reply from the host
     * @throws IOException
     */
	XML send(XML cr, OutputStream sOut, InputStream sIn, Conversation conv) throws IOException {
		// A null stream means disconnect already ran.
		if(sOut == null) {
			throw new IOException("Lost connection to host");
		}
		// The header is built by inserting at position 0 in reverse order. Example: a 20-character
		// body is sent as <?nvbapi l="20" reqtok="0"?> followed by the body. ISO-8859-1 gives one
		// byte per character, so l is also the body's byte count.
		StringBuffer request = cr.toStringBuffer(-1);
		int len = request.length();
		request.insert(0, "\" reqtok=\"0\"?>");
		request.insert(0, len);
		request.insert(0, " l=\"");
		request.insert(0, "<?nvbapi");
		// Listeners see the framed request, header included.
		if(conv != null && conv.listeners.size()>0) {
			conv.shout(new ConversationRawOutEvent(conv, request));
		}
		if(log != null) this.log.debug("To " + name + ": " + request);
		sOut.write(request.toString().getBytes(HostServer.charset));
		sOut.flush();

		String resp = null;
		try { resp = receive(sIn); }
		catch(IOException e) {
			functional = false;
			throw e;
		}
		// Any reply received marks the host functional, even one rejected below.
		functional = true;
		// A reply without the header returns null; an HTTP reply also closes the socket.
		if(resp.startsWith("<?nvbapi") == false) {
			if(resp.startsWith("HTTP")) {
				if(log != null) this.log.error("HTTP Response from " + name + ": " + resp);
				disconnect();
			}
			return null;
		}
		// A listener may replace the response text before it is parsed.
		if(conv != null && conv.listeners.size()>0) {
			ConversationRawInEvent event = new ConversationRawInEvent(conv, resp, request);
			conv.shout(event);
			resp = event.response;
		}
		return new XML(new StringReader(resp));
	}
		
	/**
	 * receive a response from the host
	 * @param sIn -- socket input stream
	 * @return the host response
	 * @throws IOException
	 */
	private String receive(InputStream sIn) throws IOException {
		// Reads 1024-byte chunks until the header plus l characters are collected or the stream
		// ends. The header must arrive whole at the start of a chunk; a later chunk starting with
		// the header discards what was gathered. At end of stream whatever was read is returned,
		// possibly empty.
		byte buffer[] = new byte[1024];
		StringBuffer response = new StringBuffer(100);
		int len;
		int op, op1, op2;
		int total = 0;

		do {
			len = sIn.read(buffer);
			if(len < 0) break;
			String temp = new String(buffer, 0, len, HostServer.charset);
			if(temp.startsWith("<?nvbapi")) {
				op = temp.indexOf("?>");
				if(op > 0) {
					// Example: "?>" at index 26 with l="20" gives total 28 + 20 = 48.
					total = op+2;
					op1 = temp.indexOf(" l=\"")+" l=\"".length();
					op2 = temp.indexOf("\"", op1);
					total += Integer.parseInt(temp.substring(op1, op2));
					response = new StringBuffer(total+100);
				}
			}
			response.append(temp);
		} while(total <= 0 || response.length() < total);

		// Only the first 100 characters are logged.
		int end = Math.min(response.length(),100);
		if(log != null) this.log.debug("From " + name + ": " + response.substring(0,end));
		return response.toString();
	}
	
	/**
	 * Disconnect from the host. All future connections will have to reconnect.
	 * Closes all open sockets.
	 */
	public void disconnect() {
		// Each close failure is ignored so the rest still close; the fields are nulled so send
		// fails at once and openControl opens a new socket.
		connected = false;
		try { if(in != null) { in.close(); } } catch(IOException e) {}
		in = null;
		try { if(out != null) { out.close(); } } catch(IOException e) {}
		out = null;
		try { if(control != null) { control.close(); } } catch(IOException e) {}
		control = null;
	}
	
	/**
	 * Sends a control request to keep the host connection alive.
	 * Exceptions are only printed; any error indicates that the host is closed.
	 * The next request from the user will either cause a reconnect or an error.
	 */
	public void sendKeepAlive() {
		//<control-req version="1.1" country="US" language="EN"/>
		XML response = null;
		// Builds the same control-req as openControl. Errors are only printed; a failed read has
		// already set functional to false.
		XML cr = new XML("control-req");
		// convert protocolLevel to string and truncate trailing ".0"
		String pl = this.protocolLevel.toString();
		cr.setAttribute("version", pl.substring(0, pl.length()-3));

		Locale locale = Locale.getDefault();
		if (locale == null)
			locale = Locale.US;
		String country = locale.getCountry();
		// If country is a 2 letter code then it is valid and we should
		// use it.
		if (country.length() != 2) {
			country = "US";
		}
		cr.setAttribute("country", country);
		String language = locale.getLanguage();
		if (language.length() != 2) {
			language = "en";
		}
		cr.setAttribute("language", language);

		try { response = send(cr, out, in, null); }
		catch(IOException e) { e.printStackTrace();}
	}
}
