/*
 * Opens a TCP connection to a LiveServer, sends an "open" request with the host token, and then
 * carries out XML request and response exchanges over that one socket: access, view-set, time-set,
 * action-execute, data-get, extract, map-get, dictionary-set and streamsend. After the open,
 * requests go through intSend, which notifies listeners before and after passing the XML to
 * host.send along with this conversation's streams. Most callers then pass the reply to
 * processStatus, which caches any "status" reply, fetches its pending messages with a second
 * extract, and returns the return code and messages. Callers throw when that code is -32 or above
 * 4. DataEditor and StreamSender are listeners added around a single request to rewrite the raw
 * text coming in or going out, and close releases the streams and the socket.
 */
package com.zaldetra.mainview.nvbapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

/******************************************************************/
/*                                                                */
/* All the real work of sending requests and processing          */
/* responses occurs here. The XML object that represents           */
/* the status response is cached here for easy access.             */
/*                                                                */
/******************************************************************/

public class LiveConv extends Conversation {

    // Host participating in this conversation.

    private LiveServer              host;

    // High level access to IO streams.

    DataOutputStream    out                 =   null;
    /**
     * Both streams wrap the socket's own streams and are handed to host.send on every exchange.
     * close sets each one back to null after closing it.
     */
    DataInputStream     in                  =   null;

    // Socket used in this conversation.

    private Socket                  socket;

    // Maximum length of a QWHERE or WHERE clause.

    private static final int        MAXWHERE = 1024;

    /******************************************************************/
    /*                                                                */
    /* Constructor attaches to host.                                  */
    /*                                                                */
    /* @param hst        Host participating in this conversation.     */
    /*                                                                */
    /* @exception IOException    Thrown if any problem occurs.         */
    /*                                                                */
    /******************************************************************/

    public LiveConv(LiveServer hst)
            throws IOException {

        // Holds the dump of an unexpected open reply, so it can be logged.
        String               sw;

        // Must be set first, because the address, the port, the timeout, the token and the logging
        // all come from the host.
        host = hst;

        // The address and port are read from the host each time a conversation is created.
        SocketAddress  where   =  new InetSocketAddress(host.getAddr(),
                                                        host.getPort());

        //
        // Connect with specified timeout.
        //

        socket = new Socket();
        // host.timeoutInterval bounds the connect in milliseconds. If the host is not reached in
        // time, a SocketTimeoutException (an IOException) ends the constructor.
        socket.connect(where, host.timeoutInterval);

        // Get the attached streams.

        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());

        // Runs only after the socket exists, because setTimeout also sets the read timeout on the
        // socket itself.
        setTimeout(host.timeoutInterval);

        //
        // Construct and send the open.
        //

        XML         oreq = new XML("open");
        // retryCount of 1 allows exactly one re-logon. The first failure with the expired-session
        // message refreshes the session and loops again; a second such failure falls through to
        // close and throw.
        boolean     retry = true;
        int         retryCount = 1;
        XML         resp = null;

        // The loop runs again only when the session was refreshed. Any reply tag other than
        // "open-resp" leaves retry false and exits to the failure code below.
        while (retry) {

            retry = false;

            // The token is set inside the loop, so each pass re-reads host.token, including a
            // value changed by refreshSession.
            oreq.setAttribute("id", host.token);

            // The open goes straight to host.send rather than through intSend, so listeners get no
            // XML events for it. It passes null as the last argument, where later calls pass this.
            resp = host.send(oreq, out, in, null);

            // A null reply releases the socket before failing, so nothing stays open.
            if (resp == null) {
                close();
                throw new IOException("Null response to open request");
            }

            //
            // Open is a funny transaction: a status response is not
            // forced until error. Any status I get is
            // an error. An open reply is double tagged: open-resp
            // with cc as well as message if negative.
            //

            if (resp.getTag().equals("open-resp")) {
                // The return code comes from the "rc" attribute; text that is not numeric throws
                // NumberFormatException out of the constructor.
                int rc = Integer.parseInt(resp.getAttribute("rc"));
                // A positive code is a failure. Zero or a negative code returns at once, leaving
                // the conversation open.
                if (rc > 0) {
                    // With no messages a generic text is put in, so msg[0] below always exists.
                    String[] msg = host.getMessages(resp, true);

                    if (host.log != null)
                        host.log.warn(host.name + ": Open return code "
                                      + rc);

                    //
                    // Could the session have expired?
                    //

                    if (msg.length == 0)
                        msg = new String[]{"Open error"};

                    // Retries only when the first message starts with that code and a retry is
                    // left; any other first message goes straight to close and throw.
                    if (retryCount > 0
                        && msg[0].startsWith("BBWIC051E")) {
                        // Session likely expired. ==> Logon again
                        host.refreshSession();
                        retryCount--;
                        retry = true;
                        continue;
                    }

                    // The socket is closed before the exception so the failed conversation holds
                    // no connection.
                    close();
                    throw new IOException(msg[0]);
                } else
                    return;
            }
        }

        // Reached for any reply tag other than "open-resp". A "status" reply is processed so its
        // messages are logged and shouted; any other tag is dumped to the log. Both ways end in
        // failure.
        if (!resp.getTag().equals("status")) {
            if (host.log != null)
                host.log.warn("Received following unexpected " +
                              "response on Open request to " + host.name);
            sw = resp.dump();
            if (host.log != null)
                host.log.warn(sw);
        } else
            processStatus(resp);

        //
        // Open failed!
        //

        close();
        // Besides closing this socket, the host is also told to disconnect before the failure is
        // reported.
        host.disconnect();
        throw new IOException("Open failed on " + host.name);
    }

    /*****************************************************************/
    /*                                                               */
    /* Control timeout on socket.                          */
    /*                                                               */
    /* @param    timeout      New timeout value          */
    /*                                                               */
    /*****************************************************************/

    public void setTimeout(int timeout)
            throws SocketException {

        // The superclass copy and the socket's SO_TIMEOUT are kept equal. A read that blocks
        // longer throws SocketTimeoutException; 0 means wait forever, per java.net.Socket.
        super.setTimeout(timeout);
        socket.setSoTimeout(timeout);
    }

    /*****************************************************************/
    /*                                                               */
    /* Gain access to a view.                                        */
    /*                                                               */
    /* @param    context      Context for access          */
    /* @param    system      System for access          */
    /* @param    server      Server for access          */
    /* @param    product          Product to access          */
    /*                                                               */
    /* @return        Parsed response          */
    /*                                                               */
    /* @exception IOException      If any error occurs          */
    /*                                                               */
    /*****************************************************************/

    public XML access(String context,String system,String server,
                      String product)
            throws IOException {

        //
        // Construct the access, dispatch it, and process the
        // response.
        //

        currentView = null;

        // The four arguments become attributes of one access element; no value is checked here.
        XML     ac = new XML("access");
        ac.setAttribute("context",context);
        ac.setAttribute("system",system);
        ac.setAttribute("server",server);
        ac.setAttribute("product",product);

        XML     resp;

        // Only a read timeout is rewrapped. Other IOExceptions propagate unchanged.
        try {
            // Intercept IOException thrown on timeout

            resp = intSend(ac);

        } catch (SocketTimeoutException e) {

            // Adds the system and context to the timeout text so the caller can tell which access
            // stalled. initCause keeps the original exception.
            IOException e2 = new
                    IOException(e.getMessage() + " accessing "
                                + system + " context " + context);
            e2.initCause(e);
            throw e2;
        }

        // The table always holds one RC entry and one MESSAGES vector, so the get calls below do
        // not return null.
        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        // A reply whose tag is not "status" comes back from processStatus as code 0, so it counts
        // as success here.
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        // A copy is taken, so the loop below works on its own vector.
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Builds the message text for the exception. For messages ["A","B"] the result is the
        // header followed by "A ;\n B ;\n ". A message containing "Internal processStatus"
        // replaces all earlier text and stops the loop, so only that message is reported.
        String concatMessages = "\n Access returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                } else {
                    concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";
                }

            }
        } else {
            // With no messages the header is dropped, and the exception shows just the code.
            concatMessages = "";
        }

        // -32 is the code processStatus gives when it could not parse or extract; it is reported
        // with the system and context.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    system + " " + context);

        // Codes 0 to 4, and negative codes other than -32, count as success and return the reply.
        if (lcc > 4)
            throw new IOException("Access return code " + lcc+concatMessages);
        return resp;
    }

    /*****************************************************************/
    /*                                                               */
    /* Gain access to view definition).                              */
    /*                                                               */
    /* @param    vs      View-set XML          */
    /* @param    view      View definition          */
    /* @param    returnAll      View is to be returned whole          */
    /*                                                               */
    /*****************************************************************/

    void viewSet(XML vs, ViewDefinition view,
                 boolean returnAll)
            throws IOException {

        //
        // Set up definition or reference.
        //

        if (view.definition == null)
            vs.setValue(view.nameData);
        else {
            // An inline definition goes into a child element, so the view-set value is used only
            // for a named reference.
            XML inline = new XML("inline-view");
            vs.add(inline);
            inline.setValue(view.definition);
        }

        //
        // Add parameters.
        //

        if (view.parameters != null)
            for (int i = 0; i < view.parameters.length; i++)
                vs.addElement("view-parm",view.parameters[i]);

        //
        // Whether or not to return the whole view.
        //

        if (returnAll) {
            // Without this attribute the request carries no return-all flag at all; "no" is never
            // sent.
            vs.setAttribute("return-all","yes");
        }

        // See if we need to explicitly select form.

        addForm(vs);

        //
        // Dispatch the view-set and see if we got it.
        //

        XML resp = intSend(vs);

        // The reply goes through the same status handling as access. When it is a status,
        // processStatus also caches it in status, which the not-found case below reads.
        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Same message rules as access: an internal processStatus message replaces the header and
        // any earlier messages.
        String concatMessages = "\n View-set returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                } else {
                    concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";
                }

            }
        } else {
            concatMessages = "";
        }

        // Codes 1 to 4 pass. Above 4, or -32, picks one of three exceptions.
        if (lcc > 4 || lcc == -32) {
            // Code 8 means the view was not found. The target comes from the status just cached by
            // processStatus for this reply.
            if (lcc == 8) {
                throw new ViewNotFoundException(status.getAttribute
                        ("target"),view.name);
            }


            // Only -32 reaches this branch apart from codes above 4, so the check separates the
            // internal failure from other codes.
            if (lcc == -32)
                throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                        view.name);

            // Every other code above 4, such as 12, ends here with the messages attached.
            throw new IOException("View-set return code "
                    + lcc + concatMessages);

        }

    }

    /*****************************************************************/
    /*                                                               */
    /* Set the screen date and time.                         */
    /*                                                               */
    /* @param    time      Time to set          */
    /*                                                               */
    /*****************************************************************/

    public void timeSet(long time)
            throws IOException {

        // Reply to the time-set; processed the same way as the other requests.
        XML         resp;

        XML ts = new XML("time-set");
        // The long is taken as milliseconds since the epoch and formatted in the JVM's default
        // time zone, which is the SimpleDateFormat default.
        Date dt = new Date(time);
        String df;
        String tf;
        // The two static formatters are shared by every instance, and SimpleDateFormat is not
        // thread-safe. One lock on dateFormat covers both uses.
        synchronized (dateFormat) {
            // The date comes out as two-digit day, three-letter US month and four-digit year;
            // upper case makes the month all capitals.
            df = dateFormat.format(dt).toUpperCase();
            // 24-hour time with seconds, in the form hh:mm:ss.
            tf = timeFormat.format(dt);
        }
        ts.setAttribute("date",df);
        ts.setAttribute("time",tf);

        // Sent through intSend, so listeners see the request and the reply.
        resp = intSend(ts);

        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Same rules as access: a message from an internal processStatus failure replaces the
        // header and anything gathered before it.
        String concatMessages = "\n Time-set returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    // Set only when processStatus hit an internal error
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                }

                concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


            }
        } else {
            concatMessages = "";
        }

        // -32 means processStatus failed itself rather than the server rejecting the request.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    " timeSet");


        // Codes 0 to 4 return normally; higher codes throw with the gathered messages.
        if (lcc > 4)
            throw new IOException("Time-set return code " + lcc + concatMessages);
    }


    /*****************************************************************/
    /*                                                               */
    /* Set the screen date and time.                         */
    /*                                                               */
    /*****************************************************************/

    public void timeSet()
            throws IOException {

        // This version sends no computed values; both attributes carry the keyword "current".
        XML         resp;

        // Same element name as the other time-set overloads; only the attribute values differ.
        XML ts = new XML("time-set");
        // The literal keyword "current" is sent for both date and time.
        String df = "current";
        String tf = "current";

        ts.setAttribute("date",df);
        ts.setAttribute("time",tf);

        // The reply is handled exactly as in the other overloads.
        resp = intSend(ts);

        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Messages are joined the same way; an internal processStatus message stops the loop and
        // stands alone.
        String concatMessages = "\n Time-set returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                }

                concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


            }
        } else {
            concatMessages = "";
        }

        // -32 marks a processStatus failure.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    " timeSet");


        // Codes above 4 throw; 0 to 4 return normally.
        if (lcc > 4)
            throw new IOException("Time-set return code " + lcc + concatMessages);
    }


    /*****************************************************************/
    /*                                                               */
    /* Format for the application to display date-time.              */
    /*                                                               */
    /*****************************************************************/

    private static final SimpleDateFormat   dateFormat
            =       new SimpleDateFormat("ddMMMyyyy",Locale.US);
    /**
     * Used only inside the dateFormat lock in timeSet(long), so it needs no lock of its own.
     */
    private static final SimpleDateFormat   timeFormat
            =       new SimpleDateFormat("HH:mm:ss",Locale.US);


    /*  public validate time format  */

    public void timeSet(String time)
            throws IOException {

        // Reply to the time-set; checked the same way as in the other overloads.
        XML         resp;

        // Only the time is taken from the caller; the date is always "current".
        XML ts = new XML("time-set");
        // Time text after any seconds have been added.
        String tf;

        // Accepts two digits, colon, two digits, with an optional third pair, or the keywords "*",
        // "=" or "current" in any case. The pattern checks digits only, not ranges, so "99:99"
        // passes. Anything else is rejected before any request is sent.
        if (!Pattern.matches("[0-9]{2}:[0-9]{2}(:[0-9]{2})?",time) && !
                (time.equalsIgnoreCase("*")) &&
                !(time.equalsIgnoreCase("=")) && !
                (time.equalsIgnoreCase("current"))) {
            // Rejected text never reaches the server.
            throw new IOException("INVALID TIME SPECIFIED " + time); }

        // A time without seconds gets ":00" appended, so "14:30" is sent as "14:30:00".
        if (Pattern.matches("[0-9]{2}:[0-9]{2}",time)) {
            tf = time.concat(":00");
        }
        else {
            // Times that already have seconds, and the keywords, are sent unchanged.
            tf = time;
        }

        // The date is not supplied by this overload, so the keyword "current" is sent.
        String df = "current";

        // Both attributes are always present on the request.
        ts.setAttribute("time",tf);
        ts.setAttribute("date",df);

        // Sent through intSend so listeners are notified.
        resp = intSend(ts);

        // Status handling returns the code and messages, as for every other request.
        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Messages are joined the same way.
        String concatMessages = "\n Time-set returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                }

                concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


            }
        } else {
            concatMessages = "";
        }

        // -32 is the internal processStatus failure code.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    " timeSet");


        // Codes above 4 are failures.
        if (lcc > 4)
            throw new IOException("Time-set return code " + lcc + concatMessages);
    }

    /**
     * Same time rules as timeSet(String), plus a date that is checked and reformatted unless it is
     * a keyword.
     */
    public void timeSet(String time,String date)
            throws IOException {

        // Reply to the time-set.
        XML         resp;

        // Request element; both attributes are always set on it.
        XML ts = new XML("time-set");

        // Date text after normalisation, or the keyword unchanged.
        String df;
        // Time text after any seconds have been added.
        String tf;


        // The try exists to turn a ParseException from the date into an IOException; the
        // IOExceptions thrown inside it pass through untouched.
        try {

            // Same time pattern and keywords as the single-argument overload.
            if (!Pattern.matches("[0-9]{2}:[0-9]{2}(:[0-9]{2})?",time) && !
                    (time.equalsIgnoreCase("*")) &&
                    !(time.equalsIgnoreCase("=")) && !
                    (time.equalsIgnoreCase("current"))) {
                // Thrown before the date is looked at, so a bad time is reported even when the
                // date is also bad.
                throw new IOException("INVALID TIME SPECIFIED " + time); }

            // Only "*", "=" and "current" skip parsing; any other text must fit the ddMMMyyyy
            // layout.
            if (!(date.equalsIgnoreCase("*")) &&
                    !(date.equalsIgnoreCase("=")) && !
                    (date.equalsIgnoreCase("current")))
            {
                // Parsing is lenient by default in SimpleDateFormat, so an out-of-range day rolls
                // into the next month rather than failing. Text that cannot be read at the start
                // throws ParseException.
                Date dt = dateFormat.parse(date);
                // Formatting the parsed date again normalises the text to the ddMMMyyyy layout,
                // with the month in capitals.
                df = dateFormat.format(dt).toUpperCase();}
            else {df = date;}

            // A time without seconds gets ":00" appended.
            if (Pattern.matches("[0-9]{2}:[0-9]{2}",time)) {
                tf =  time.concat(":00");
            }
            else {
                // Times with seconds, and the keywords, pass unchanged.
                tf = time;
            }

            // Attributes are set only after both values have been checked.
            ts.setAttribute("date",df);
            ts.setAttribute("time",tf);

            // Sent through intSend.
            resp = intSend(ts);

            // The reply is processed the same way as in the other overloads.
            Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
            int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
            Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

            // Messages are gathered the same way.
            String concatMessages = "\n Time-set returned messages are:\n ";
            if (!returnedMessagesVector.isEmpty()){
                for (int i = 0; i< returnedMessagesVector.size(); i++){
                    if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                        concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                        break;
                    }

                    concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


                }
            } else {
                concatMessages = "";
            }

            // -32 is the internal processStatus failure code.
            if (lcc == -32)
                throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                        " timeSet");


            // Codes above 4 are failures.
            if (lcc > 4)
                throw new IOException("Time-set return code " + lcc + concatMessages);


        } catch (ParseException e) {
            // The caller's original text is echoed, not the parsed value.
            throw new IOException("INVALID DATE SPECIFIED " + date);}

    }

    /**
     * Adds a duration, which is either a keyword ("prev", "next", "*" or "=") or a whole number no
     * larger than 9999.
     */
    public void timeSet(String time,String date,String duration)
            throws IOException {

        // Reply to the time-set.
        XML         resp;
        // Request element carrying time, date and duration attributes.
        XML ts = new XML("time-set");
        // Normalised date, or the keyword.
        String df;
        // Time with seconds, or the keyword.
        String tf;

        // The catches below turn a non-numeric duration or an unreadable date into an IOException.
        try {
            // Same time check as the other overloads.
            if (!Pattern.matches("[0-9]{2}:[0-9]{2}(:[0-9]{2})?",time) && !
                    (time.equalsIgnoreCase("*")) &&
                    !(time.equalsIgnoreCase("=")) && !
                    (time.equalsIgnoreCase("current"))) {
                // Thrown straight through; the catches below do not handle IOException.
                throw new IOException("INVALID TIME SPECIFIED " + time);
            }

            // Same date handling as timeSet(String,String).
            if (!(date.equalsIgnoreCase("*")) &&
                    !(date.equalsIgnoreCase("=")) && !
                    (date.equalsIgnoreCase("current")))
            {
                // A ParseException from here is caught below and reported as an invalid date.
                Date dt = dateFormat.parse(date);
                // Formatting again normalises the date to the dateFormat layout in capitals.
                df = dateFormat.format(dt).toUpperCase();
            }
            else {df = date;}

            // A time without seconds gets ":00" appended.
            if (Pattern.matches("[0-9]{2}:[0-9]{2}",time)) {
                tf = time.concat(":00");
            }
            else {
                // Times with seconds, and the keywords, are kept as given.
                tf = time;

            }

            // Both attributes are set before the duration is checked. A bad duration still throws,
            // so an incomplete request is never sent.
            ts.setAttribute("time",tf);
            ts.setAttribute("date",df);


            // Keywords are matched in any case and sent in the caller's own spelling.
            if ((duration.equalsIgnoreCase("prev")) || (duration.equalsIgnoreCase("next")) ||
                    (duration.equalsIgnoreCase("*")) || duration.equalsIgnoreCase("="))
            {
                // The keyword is sent as written.
                ts.setAttribute("duration",duration);
            } else {
                // Text that is not an integer, such as "5m", throws NumberFormatException and is
                // reported as an invalid duration by the catch below.
                int durationIntValue = Integer.parseInt(duration);
                // Only the upper bound is checked: "10000" is rejected, "9999" is sent.
                if (durationIntValue > 9999) {
                    throw new IOException("INVALID DURATION SPECIFIED " + duration);
                }

                // The caller's original text is sent, not the parsed number.
                ts.setAttribute("duration",duration);

            }

            // Sent through intSend.
            resp = intSend(ts);

            // The reply is processed the same way as in the other overloads.
            Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
            int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
            Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

            // Messages are joined the same way.
            String concatMessages = "\n Time-set returned messages are:\n ";
            if (!returnedMessagesVector.isEmpty()){
                for (int i = 0; i< returnedMessagesVector.size(); i++){
                    if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                        concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                        break;
                    }

                    concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


                }
            } else {
                concatMessages = "";
            }

            // -32 is the internal processStatus failure code.
            if (lcc == -32)
                throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                        " timeSet");

            // Codes above 4 are failures.
            if (lcc > 4)
                throw new IOException("Time-set return code " + lcc + concatMessages);

        } catch (NumberFormatException nfe) {
            // The caller's original duration text is echoed in the message.
            throw new IOException("INVALID DURATION SPECIFIED " + duration);
        } catch (ParseException e) {
            // The caller's original date text is echoed in the message.
            throw new IOException("INVALID DATE SPECIFIED " + date);
        }

    }

    /**
     * Like the three-argument overload, but a numeric duration also needs units, and the upper
     * bound depends on those units.
     */
    public void timeSet(String time,String date,String duration,String units)
            throws IOException {

        // Reply to the time-set.
        XML         resp;

        // Request element; the duration and units attributes are added only for a numeric
        // duration.
        XML ts = new XML("time-set");
        // Normalised date, or the keyword.
        String df;
        // Time with seconds, or the keyword.
        String tf;

        // The catches below map a non-numeric duration and an unreadable date to IOException.
        try {
            // Same time check as the other overloads.
            if (!Pattern.matches("[0-9]{2}:[0-9]{2}(:[0-9]{2})?",time) && !
                    (time.equalsIgnoreCase("*")) &&
                    !(time.equalsIgnoreCase("=")) && !
                    (time.equalsIgnoreCase("current"))) {
                // Propagates directly; the catches below do not handle IOException.
                throw new IOException("INVALID TIME SPECIFIED " + time);
            }

            // Same date handling as the other overloads.
            if (!(date.equalsIgnoreCase("*")) && !
                    (date.equalsIgnoreCase("=")) && !
                    (date.equalsIgnoreCase("current")))
            {
                // An unparseable date is caught below as a ParseException.
                Date dt = dateFormat.parse(date);
                // Normalised to the dateFormat layout in capitals.
                df = dateFormat.format(dt).toUpperCase();
            }
            else {df = date;}

            // A time without seconds gets ":00" appended.
            if (Pattern.matches("[0-9]{2}:[0-9]{2}",time)) {
                tf = time.concat(":00");
            }
            else {
                // Times with seconds, and the keywords, pass unchanged.
                tf = time;
            }


            // Time and date are set before the duration is checked; a bad duration still throws,
            // so an incomplete request is never sent.
            ts.setAttribute("time",tf);
            ts.setAttribute("date",df);

            // "prev" and "next" ignore units entirely; units are not even checked for them.
            if ((duration.equalsIgnoreCase("prev")) || (duration.equalsIgnoreCase("next")))
            {
                // Only the keyword is sent; no units attribute goes with it.
                ts.setAttribute("duration",duration);
            } else {

                // The units must be one of four words in any case. This check comes before the
                // duration, so bad units are rejected even when the duration is "*" or "=".
                if ((units.equalsIgnoreCase("intervals"))||(units.equalsIgnoreCase("minutes"))
                        || (units.equalsIgnoreCase("hours")) || (units.equalsIgnoreCase("days")))
                {

                    // "*" and "=" send neither duration nor units.
                    if (!(duration.equalsIgnoreCase("*")) && !(duration.equalsIgnoreCase("=")))
                    {

                        // A non-integer duration throws NumberFormatException, which is reported
                        // below as an invalid duration.
                        int durationIntValue = Integer.parseInt(duration);
                        // Days allow at most 416. With a duration of "500", units "days" is
                        // rejected while "hours" is sent.
                        if (units.equalsIgnoreCase("days")) {
                            if (durationIntValue > 416) {
                                throw new IOException("INVALID DURATION SPECIFIED " + duration);
                            }
                        } else {
                            // Intervals, minutes and hours share the 9999 limit.
                            if (durationIntValue > 9999) {
                                throw new IOException("INVALID DURATION SPECIFIED " + duration);
                            }
                        }

                        // Duration and units are always added together.
                        ts.setAttribute("duration",duration);
                        ts.setAttribute("units",units);
                    }
                }

                else {throw new IOException("INVALID UNITS SPECIFIED " + units);}
            }


            // Sent through intSend.
            resp = intSend(ts);

            // The reply is processed the same way as in the other overloads.
            Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
            int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
            Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

            // Messages are joined the same way.
            String concatMessages = "\n Time-set returned messages are:\n ";
            if (!returnedMessagesVector.isEmpty()){
                for (int i = 0; i< returnedMessagesVector.size(); i++){
                    if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                        concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                        break;
                    }

                    concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


                }
            } else {
                concatMessages = "";
            }

            // -32 is the internal processStatus failure code.
            if (lcc == -32)
                throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                        " timeSet");

            // Codes above 4 are failures.
            if (lcc > 4)
                throw new IOException("Time-set return code " + lcc + concatMessages);

        } catch (NumberFormatException nfe) {
            // The caller's original duration text is echoed in the message.
            throw new IOException("INVALID DURATION SPECIFIED " + duration);
        } catch (ParseException e) {
            // The caller's original date text is echoed in the message.
            throw new IOException("INVALID DATE SPECIFIED " + date);
        }
    }

    /*****************************************************************/
    /*                                                               */
    /* Execute an action on the data or the view.                    */
    /*                                                               */
    /* @param    command      Action to execute          */
    /*                                                               */
    /*****************************************************************/

    public void actionExecute(String command)
            throws IOException {

        //
        // Format the request and do it.
        //

        XML     ae = new XML("action-execute");
        // No row and no parameters, so the request carries the command alone.
        ae.setAttribute("command",command);

        // Sending and checking the reply are shared by every overload.
        doActionExecute(ae);
    }

    /*****************************************************************/
    /*                                                               */
    /* Execute an action on the data or the view.                    */
    /*                                                               */
    /* @param    command      Action to execute          */
    /* @param    parm      Parameter to action          */
    /*                                                               */
    /*****************************************************************/

    public void actionExecute(String command,String parm)
            throws IOException {

        //
        // Format the request and do it.
        //

        XML     ae = new XML("action-execute");
        // One parameter becomes one act-parm child element.
        ae.setAttribute("command",command);
        // The parameter goes in a child element, not an attribute.
        ae.addElement("act-parm",parm);

        // Shared send and check.
        doActionExecute(ae);
    }

    /*****************************************************************/
    /*                                                               */
    /* Execute an action on the data or the view.                    */
    /*                                                               */
    /* @param    command      Action to execute          */
    /* @param    parms[]          Parameters to action          */
    /*                                                               */
    /*****************************************************************/

    public void actionExecute(String command,String[] parms)
            throws IOException {

        //
        // Format the request and do it.
        //

        XML     ae = new XML("action-execute");
        // Each array entry becomes its own act-parm child, in array order.
        ae.setAttribute("command",command);
        // An empty array sends no act-parm at all.
        for (int i = 0; i < parms.length; i++)
            ae.addElement("act-parm",parms[i]);

        // Shared send and check.
        doActionExecute(ae);
    }

    /*****************************************************************/
    /*                                                               */
    /* Execute an action on the data or the view.                    */
    /*                                                               */
    /* @param    row          Row to apply action to          */
    /* @param    command      Action to execute          */
    /*                                                               */
    /*****************************************************************/

    public void actionExecute(int row,String command)
            throws IOException {

        //
        // Format the request and do it.
        //

        XML     ae = new XML("action-execute");
        // The command is always present; the row is added next.
        ae.setAttribute("command",command);
        // The row is sent as its decimal text and is not range-checked here.
        ae.setAttribute("row",""+row);

        // Shared send and check.
        doActionExecute(ae);
    }

    /*****************************************************************/
    /*                                                               */
    /* Execute an action on the data or the view.                    */
    /*                                                               */
    /* @param    row          Row to apply action to          */
    /* @param    command      Action to execute          */
    /* @param    parm      Parameter to action          */
    /*                                                               */
    /*****************************************************************/

    public void actionExecute(int row,String command,String parm)
            throws IOException {

        //
        // Format the request and do it.
        //

        XML     ae = new XML("action-execute");
        // Command attribute first; row and parameter follow.
        ae.setAttribute("command",command);
        // Row as decimal text.
        ae.setAttribute("row",""+row);
        // A single parameter child.
        ae.addElement("act-parm",parm);

        // Shared send and check.
        doActionExecute(ae);
    }

    /*****************************************************************/
    /*                                                               */
    /* Execute an action on the data or the view.                    */
    /*                                                               */
    /* @param    row          Row to apply action to          */
    /* @param    command      Action to execute          */
    /* @param    parms[]          Parameters to action          */
    /*                                                               */
    /*****************************************************************/

    public void actionExecute(int row,String command,String[] parms)
            throws IOException {

        //
        // Format the request and do it.
        //

        XML     ae = new XML("action-execute");
        // Command attribute first; row and parameters follow.
        ae.setAttribute("command",command);
        // Row as decimal text.
        ae.setAttribute("row",""+row);
        // One act-parm per array entry, in order.
        for (int i = 0; i < parms.length; i++)
            ae.addElement("act-parm",parms[i]);

        // Shared send and check.
        doActionExecute(ae);
    }

    /*****************************************************************/
    /*                                                               */
    /* Actually issue request and analyze response.                  */
    /*                                                               */
    /* @param    ae      Action-execute          */
    /*                                                               */
    /*****************************************************************/

    private void doActionExecute(XML ae)
            throws IOException {

        //
        // Dispatch it and analyze response.
        //

        XML     resp = intSend(ae);

        // Every action-execute overload ends here, so its reply is checked only once.
        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        // The code is always a parseable integer, because processStatus writes it with
        // Integer.toString.
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        // A copy of the message list.
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Messages are joined the same way as in access.
        String concatMessages = "\n Action-Execute returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                }

                concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


            }
        } else {
            concatMessages = "";
        }

        // -32 is the internal processStatus failure code.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    " timeSet");

        // Codes above 4 are failures; 0 to 4 return normally.
        if (lcc > 4)
            throw new IOException("Action-Execute return code " + lcc + concatMessages);
    }

    /*****************************************************************/
    /*                                                               */
    /* Retrieve data from the view as XML.                           */
    /*                                                               */
    /* @param    type      Type of data to be retrieved          */
    /* @param    startRow      Row to start retrieval          */
    /* @param    numRows      Number of rows to retrieve          */
    /* @param    qWhere      QWHERE clause          */
    /* @param    where      WHERE clause          */
    /*                                                               */
    /* @return        Data          */
    /*                                                               */
    /*****************************************************************/

    public XML dataGet(int type,String startRow,String numRows,
                       String qWhere, String where)
            throws IOException {

        // A startRow that is not an integer throws NumberFormatException before anything is sent.
        int     row = Integer.parseInt(startRow);
        // Row numbers start at 1, so 0 or a negative value is refused here.
        if (row < 1)
            throw new IllegalArgumentException
                    ("Starting row less than 1");

        //
        // Format the request.
        //

        XML     dg = new XML("data-get");
        // The int type is an index into Constants.DG_TYPE; an index outside that array throws
        // ArrayIndexOutOfBoundsException.
        dg.setAttribute("type",Constants.DG_TYPE[type]);
        // The caller's text is sent, not the parsed number.
        dg.setAttribute("startrow",startRow);
        // numrows is optional; when it is left out, the row count is whatever the server decides.
        if (numRows != null)
            dg.setAttribute("numrows",numRows);
        // A clause of exactly 1024 characters is accepted; 1025 is refused.
        if (qWhere != null) {
            if (qWhere.length() > MAXWHERE)
                throw new IllegalArgumentException
                        ("QWHERE longer than " + MAXWHERE);
            // Added only when given, so a null qWhere sends no attribute.
            dg.setAttribute("qwhere",qWhere);
        }
        // Same length limit, applied to the WHERE clause.
        if (where != null) {
            if (where.length() > MAXWHERE)
                throw new IllegalArgumentException
                        ("QWHERE longer than " + MAXWHERE);
            // Added only when given.
            dg.setAttribute("where",where);
        }

        // addForm needs currentView to be non-null, or it throws NullPointerException.
        addForm(dg);

        //
        // Set refresh=no
        //

        if (!refresh)
            dg.setAttribute("refresh","no");

        //
        // Add a DATA filter to allow any client
        // to see CDATA.
        //

        DataEditor  edit = new DataEditor();
        // Registered just before the send, so it sees the raw reply text of this request.
        addListener(edit);

        //
        // Issue the request.
        //

        XML resp = null;
        // The listener is held only for this one exchange.
        try {
            // Any IOException propagates after the finally below has run.
            resp = intSend(dg);
        } finally {
            // Removed even when the send fails, so later requests keep their CDATA unchanged.
            removeListener(edit);
        }

        // Checked before fixup, which would fail on a null reply.
        if (resp == null)
            throw new IOException("Server returned null");

        //
        // Diddle the response
        //

        edit.fixup(resp);

        // The stored CDATA has been put back into the parsed reply before its status is read.
        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Messages are joined the same way.
        String concatMessages = "\n Data-Get returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    // Set only when processStatus hit an internal error
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                }

                concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


            }
        } else {
            concatMessages = "";
        }

        // -32 is the internal processStatus failure code.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    " dataGet");


        // Codes above 4 are failures.
        if (lcc > 4)
            throw new IOException("Data-Get return code " + lcc + concatMessages);

        // The returned XML carries the restored CDATA text in place of the placeholders.
        return resp;
    }

    /*****************************************************************/
    /*                                                               */
    /* Add the form to the XML if there is one.                      */
    /*                                                               */
    /* @param    req      Request to update          */
    /*                                                               */
    /*****************************************************************/

    private void addForm(XML req) {

        // A negative form means no form attribute is sent.
        if (currentView.form < 0)
            return;
        // Form 0 is sent as "base".
        String fstring = "base";
        // Positive forms are padded to at least two digits: 3 becomes "03", 12 stays "12", 123
        // stays "123".
        if (currentView.form > 0)
            fstring = String.format("%02d", currentView.form);
        // Overwrites any form attribute already on the request.
        req.setAttribute("form", fstring);
    }

    /*****************************************************************/
    /*                                                               */
    /* ConversationListener used to interpret CDATA when encountered */
    /*****************************************************************/

    private class DataEditor implements ConversationListener {

        /**
         * Placeholder prefix; the index of the stored text is appended, giving "[[data0",
         * "[[data1" and so on.
         */
        private static final String CDATAFLAG = "[[data";

        // Where we store the CDATA

        private Vector<String> data;

        /**
         * A new editor is made for each data-get, so its index list starts empty.
         */
        public DataEditor() {

            // Holds the CDATA text; entry i matches placeholder i.
            data =  new Vector<String>();
        }

        /**
         * Only the raw incoming event is handled; every other event passes through untouched.
         */
        public void eventPerformed(ConversationEvent event) {

            // This is the raw reply text, before it has been parsed.
            if (event instanceof ConversationRawInEvent) {
                // The text is copied into a StringBuffer so it can be edited in place.
                String resp = ((ConversationRawInEvent) event).getResponse();
                // Mutable copy of the raw reply.
                StringBuffer r = new StringBuffer(resp);
                // Position of the current CDATA head.
                int start;
                // Counts CDATA sections in this reply and becomes the placeholder index.
                int i = 0;
                // Each pass swaps the first remaining CDATA section for a placeholder, so the loop
                // ends once no head is left.
                while ((start = r.indexOf(Constants.CDATAHEAD)) >= 0) {
                    // The first tail in the buffer is taken as the end of the section.
                    int end = r.indexOf(Constants.CDATATAIL);
                    // Keeps only the inner text, without the head and tail markers.
                    String piece = r.substring(start + Constants.CDATAHEAD.length(),end);
                    // On a fresh vector add(i, piece) appends, so index i lines up with
                    // placeholder i.
                    data.add(i,piece);
                    // Replaces everything from the head through the tail with the placeholder. A
                    // section head…abc…tail becomes "[[data0", with "abc" stored at 0.
                    r.replace(start,end + Constants.CDATATAIL.length(), CDATAFLAG + i);
                    // Moves to the next index.
                    i++;
                }
                ((ConversationRawInEvent) event).setResponse(r.toString());
            }
        }



        /**
         * Walks the parsed tree depth-first and restores stored text only in leaf elements, the
         * ones with no children.
         */
        public void fixup(XML parsed) {

            // Only leaves hold values that can carry a placeholder.
            if (parsed.size() == 0) {
                // The leaf's value, to be checked for a placeholder.
                String value = parsed.getValue();
                // An empty leaf has nothing to restore.
                if (value == null)
                    return;
                // Values that do not start with the flag are left as they are.
                if (value.startsWith(CDATAFLAG)) {
                    // The text after the flag must be digits only: "[[data2" gives index 2.
                    int i = Integer.parseInt(value.substring
                            (CDATAFLAG.length()));
                    // The placeholder is replaced by the original CDATA text.
                    parsed.setValue(data.elementAt(i));
                }
            } else {
                // Recurses into every child in order.
                for (int i = 0; i < parsed.size(); i++)
                    fixup(parsed.getElement(i));
            }
        }
    }

    /*****************************************************************/
    /*                                                               */
    /* Get messages from messages queue.                               */
    /*                                                               */
    /* @return        Messages                */
    /*                                                               */
    /* @exception   IOException                Thrown if any problem occurs.           */
    /*                                                               */
    /*****************************************************************/

    public String[] extractMessages()
            throws IOException {

        // Messages are fetched with an extract of type "messages".
        XML     ex = new XML("extract");
        // The type attribute picks the message queue.
        ex.setAttribute("type","messages");

        // This reply is not passed to processStatus, so status is not updated by this call.
        XML resp = intSend(ex);

        // Any reply other than a "messages" element, including a status, is treated as a failure.
        if (!resp.getTag().equals("messages"))
            throw new IOException
                    ("Extract messages failed ");

        // One entry per child element; a reply with no children gives an empty array.
        String[]    msga = new String[resp.size()];
        // Copies child values in order.
        for (int i = 0; i < msga.length; i++)
            msga[i] = resp.getElement(i).getValue();
        // Returns the child values in reply order.
        return msga;
    }

    /*****************************************************************/
    /*                                                               */
    /* Get symbol from system.                               */
    /*                                                               */
    /* @param    symbol      Symbol to retrieve                */
    /*                                                               */
    /* @return        Value of symbol                */
    /*                                                               */
    /* @exception   IOException                Thrown if any problem occurs.           */
    /*                                                               */
    /*****************************************************************/

    public String extractSymbol(String symbol)
            throws IOException {

        // A symbol is read with an extract of type "symbol".
        XML     ex = new XML("extract");
        // The type attribute picks the symbol lookup.
        ex.setAttribute("type","symbol");
        // The symbol name travels as the element value.
        ex.setValue(symbol);

        // Sent through intSend.
        XML resp = intSend(ex);

        // The reply is checked the same way as the other requests.
        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Messages are joined the same way.
        String concatMessages = "\n Extract returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                }

                concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


            }
        } else {
            concatMessages = "";
        }

        // -32 is the internal processStatus failure code.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    " extractSymbol");

        // Codes above 4 are failures.
        if (lcc > 4)
            throw new IOException("Extract return code " + lcc + concatMessages);

        // The symbol's value is read from the reply element's own value, whatever its tag.
        return resp.getValue();
    }

    /*****************************************************************/
    /*                                                               */
    /* Retrieve map.                                                 */
    /*                                                               */
    /* @param    hl            Retrieve hyperlink map          */
    /*                                                               */
    /* @return        Map data                        */
    /*                                                               */
    /* @exception    IOException                Thrown if any problem occurs.           */
    /* @exception    IllegalArgumentException  Thrown if any problem occurs.           */
    /*                                                               */
    /*****************************************************************/

    public XML mapGet(boolean hl)
            throws IOException,
                   IllegalArgumentException {

        // Map-get request; hyperlink and form are added below when needed.
        XML     mg = new XML("map-get");
        // A hyperlink map needs the host to be at HYPERLINKLEVEL or higher.
        if (hl) {
            // Checked by compareTo before anything is sent; a lower level throws
            // IllegalArgumentException naming the host's level.
            if (host.hostLvl.compareTo(Conversation.HYPERLINKLEVEL) < 0)
                throw new IllegalArgumentException
                        ("Host is at level " + host.hostLvl.toString());
            // The attribute is added only when asked for; "no" is never sent.
            mg.setAttribute("hyperlink","yes");
        }

        // addForm needs currentView to be non-null.
        addForm(mg);

        // Sent through intSend.
        XML resp = intSend(mg);

        // The reply is checked the same way as the other requests.
        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Messages are joined the same way.
        String concatMessages = "\n Map-Get returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                }

                concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


            }
        } else {
            concatMessages = "";
        }

        // -32 is the internal processStatus failure code.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    " mapGet");

        // Codes above 4 are failures.
        if (lcc > 4)
            throw new IOException("Map-Get return code " + lcc + concatMessages);

        // The full map reply is returned to the caller.
        return resp;
    }

    /*****************************************************************/
    /*                                                               */
    /* Parse out the status and messages from the XML response and   */
    /* return only the return code and associated messages.          */
    /*                                                               */
    /* @param    resp          Parsed XML response          */
    /*                                                               */
    /*****************************************************************/

    private Hashtable<String, Vector<String>> processStatus(XML resp) {

        // Stays 0 when the reply is not a "status", so such replies count as success with no
        // messages, and status is left unchanged.
        int     rc = 0;

        // Always returned with both keys: RC holds one string code, and MESSAGES holds the texts
        // in order.
        Hashtable<String, Vector<String>>   rcTable = new Hashtable<String, Vector<String>>();
        // Filled from the extract reply, or with one internal failure text.
        Vector<String>    messageList = new Vector<String>();
        // Always ends up holding exactly one element.
        Vector<String>    rcList = new Vector<String>();

        // Three exception types are caught below and turned into code -32 instead of being thrown.
        // A null resp lands in the NullPointerException branch.
        try {
            // Only a "status" reply updates the cached status and triggers a message fetch.
            if (resp.getTag().equals("status")) {

                // Caches the reply in the superclass field read by toString and by viewSet's
                // not-found handling.
                status = resp;
                // Missing or non-numeric number-msg or last-cc text ends in the
                // NumberFormatException branch, with code -32.
                int nm = Integer.parseInt(status.getAttribute("number-msg"));
                // last-cc becomes the code the callers test.
                rc = Integer.parseInt(status.getAttribute("last-cc"));
                // Only a positive code is logged here, as a warning.
                if (rc > 0 && host.log != null)
                    host.log.warn(host.name + ": Last cc=" + rc +
                                  ", " + nm + " messages.");
                // The second request is made only when the status reports waiting messages.
                if (nm > 0) {
                    // Fetches the waiting messages.
                    XML ex = new XML("extract");
                    // The type attribute picks the message queue.
                    ex.setAttribute("type", "messages");
                    // Goes to host.send directly rather than through intSend, so listeners get no
                    // XML events for this extract.
                    XML mp = host.send(ex, out, in, this);
                    // Any other reply tag is logged, and the list stays empty.
                    if (mp.getTag().equals("messages")) {
                        // Number of message children.
                        int mcnt = mp.getSize();
                        // Message texts are kept in reply order.
                        for (int j = 0; j < mcnt; j++) {
                            // One message element.
                            XML msg = mp.getElement(j);
                            // A null value fails at indexOf below and ends in the
                            // NullPointerException branch.
                            String m = msg.getValue();
                            // Collected whether or not logging is on.
                            messageList.add(m);
                            // Logging never changes the result.
                            if (host.log != null) {
                                // Finds the end of the first word of the message.
                                int i = m.indexOf(" ");
                                // When the first space is past index 5 and the letter just before
                                // it is 'W', the message is logged as a warning whatever the code.
                                // For "ABCDEFW text" the space is at 7 and index 6 holds 'W'.
                                // Otherwise a code above 4 logs an error, a code of 4 a warning,
                                // and anything lower an info line.
                                if (i > 5 && m.charAt(i - 1) == 'W')
                                    host.log.warn(m);
                                else if (rc > 4)
                                    host.log.error(m);
                                else if (rc == 4)
                                    host.log.warn(m);
                                else
                                    host.log.info(m);
                            }
                        }
                    } else {
                        // The extract did not return messages; the reply is logged and processing
                        // continues.
                        if (host.log != null)
                            host.log.error("Got back " +
                                           mp.toString(-1) + " instead of messages.");
                    }
                }
                // The event takes an array, not the vector.
                String[] msgl = new String[messageList.size()];
                // Copies the list into the array.
                msgl = messageList.toArray(msgl);
                // The event is built only when someone is listening.
                if (listeners.size() > 0)
                    shout(new ConversationStatusEvent(this, status, rc, msgl));
            }
        } catch (IOException ioE) {
            // The IOException branch is the only one that logs.
            if (host.log != null)
                host.log.error("Unable to retrieve messages", ioE);
            // -32 is the code callers test for an internal failure.
            rc = -32;
            // Callers search for the "Internal processStatus" prefix; messages gathered before the
            // failure stay in the list ahead of it.
            messageList.add("Internal processStatus IOException " + ioE + ";\n");
            // The single code entry.
            rcList.add(Integer.toString(rc));
            // Same table shape as the normal path.
            rcTable.put("RC", rcList);
            // Any messages gathered before the failure are kept.
            rcTable.put("MESSAGES", messageList);
            // Returns at once; the normal exit below is skipped.
            return rcTable;
        }  catch (NullPointerException npE) {
            // Same -32 code, with the NullPointerException text.
            rc = -32;
            // Same prefix that the callers search for.
            messageList.add("Internal processStatus NullPointerException " + npE + ";\n");
            // The single code entry.
            rcList.add(Integer.toString(rc));
            // Same table shape.
            rcTable.put("RC", rcList);
            // Any messages gathered before the failure are kept.
            rcTable.put("MESSAGES", messageList);
            // Returns at once.
            return rcTable;
        } catch (NumberFormatException nfE) {
            // Same -32 code, for unparseable attribute numbers.
            rc = -32;
            // Same prefix that the callers search for.
            messageList.add("Internal processStatus NumberFormatException " + nfE + ";\n");
            // The single code entry.
            rcList.add(Integer.toString(rc));
            // Same table shape.
            rcTable.put("RC", rcList);
            // Any messages gathered before the failure are kept.
            rcTable.put("MESSAGES", messageList);
            // Returns at once.
            return rcTable;
        }


        // Normal exit: the last-cc value, or 0 for a reply that is not a status.
        rcList.add(Integer.toString(rc));
        // Stores the single code entry.
        rcTable.put("RC", rcList);
        // The messages, possibly empty.
        rcTable.put("MESSAGES", messageList);

        // The table reaches every caller in the same shape.
        return rcTable;
    }

    /*****************************************************************/
    /*                                                               */
    /* Disconnect.                                                   */
    /*                                                               */
    /*****************************************************************/

    public void close() {

        // Each resource is closed only if present, so calling close twice does nothing more.
        if (in != null) {
            // Errors while closing are ignored so the remaining resources still get closed.
            try {
                // The input stream is closed first.
                in.close();
                in = null;
            } catch (IOException e) {
            }
        }
        // The output stream is closed next.
        if (out != null) {
            // Errors here are ignored too.
            try {
                // Closes the output side.
                out.close();
                // Cleared so a second close skips it.
                out = null;
            } catch (IOException e) {
            }
        }
        // The socket is closed last.
        if (socket != null) {
            // Errors here are ignored too.
            try {
                // Closes the connection.
                socket.close();
                // Cleared so a second close skips it.
                socket = null;
            } catch (IOException e) {
            }
        }
    }

    /*****************************************************************/
    /*                                                               */
    /* Send a one shot direct request.                               */
    /*                                                               */
    /* @param    req          Request to send                */
    /*                                                               */
    /* @return        Parsed response                */
    /*                                                               */
    /*****************************************************************/

    public XML send(XML req) {
        // Unlike the typed requests, this reply is not passed to processStatus: the code is not
        // checked and status is not updated.
        try {
            // Sent through intSend, so listeners still see the request and the reply.
            return intSend(req);
        } catch (IOException e) {
            // IOExceptions are logged when a log exists and are never thrown to the caller.
            if (host.log != null)
                host.log.error("Error on conversation", e);
            // Null tells the caller the send failed; the exception itself is not passed on.
            return null;
        }
    }

    /**
     * Sends a request to the host, notifying listeners of the outgoing
     * request and the incoming response.
     *
     * @return parsed response
     */
    private XML intSend(XML req) throws IOException {
        // Events are built only when someone is listening.
        if (listeners.size() > 0)
            shout(new ConversationXMLOutEvent(this, req));

        // All per-request traffic after the open shares these streams. Passing this lets host.send
        // reach this conversation, as the raw-text listeners rely on.
        XML xml = host.send(req, out, in, this);

        // The in-event carries both the reply and the request that produced it. It is not raised
        // when host.send throws.
        if (listeners.size() > 0)
            shout(new ConversationXMLInEvent(this, xml, req));
        // The reply is returned unprocessed; each caller decides whether to run processStatus.
        return xml;
    }

    /*****************************************************************/
    /*                                                               */
    /* Get the host related to this conversation.                    */
    /*                                                               */
    /* @return        The Host Server related to this conversation   */
    /*                                                               */
    /*****************************************************************/

    public HostServer getHost() {
        // The LiveServer is returned through its HostServer type.
        return host;
    }

    /*****************************************************************/
    /*                                                               */
    /* Set the value of a symbol in the target system.               */
    /*                                                               */
    /* @param    symbol          Symbol to set                */
    /* @param    value          Value to set it to                */
    /*                                                               */
    /*****************************************************************/

    public void dictionarySet(String symbol, String value) throws IOException {

        //
        // Put dictionary-set form around value.
        //

        XML dsx = new XML("dictionary-set");
        // The symbol name goes in an attribute.
        dsx.setAttribute("symbol", symbol);

        //
        // Set up for the response.
        //

        dsx.setValue(value);

        // Sent through intSend.
        XML resp = intSend(dsx);

        // The reply is checked the same way as the other requests.
        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Messages are joined the same way.
        String concatMessages = "\n Dictionary-set returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                }

                concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


            }
        } else {
            concatMessages = "";
        }

        // -32 is the internal processStatus failure code.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    " dictionarySet");

        // Codes above 4 are failures.
        if (lcc > 4)
            throw new IOException("Dictionary-set return code " + lcc + concatMessages);

    }

    /*****************************************************************/
    /*                                                               */
    /* Send a stream out to the host.                                */
    /*                                                               */
    /* @param    name          Name to associate with stream                */
    /* @param    stream      Stream to send                */
    /*                                                               */
    /*****************************************************************/

    public void streamSend(String name, String stream)
            throws IOException, IllegalArgumentException {

        // Names of up to 14 characters are accepted; 15 or more throw before anything is sent.
        if (name.length() > 14)
            throw new IllegalArgumentException
                    ("Stream name exceeds 14 characters");

        //
        // Assemble command XML.
        //

        XML ssx = new XML("streamsend");
        // The name goes in an attribute.
        ssx.setAttribute("name", name);

        //
        // Add a conversation filter to shove data in.
        //

        ConversationListener ssl = new StreamSender(stream);
        // Registered just before the send, so only this request's raw text is changed.
        addListener(ssl);

        //
        // Send
        //

        XML resp = null;
        // The StreamSender is held only for this one exchange.
        try {
            // Any IOException propagates after the finally below has run.
            resp = intSend(ssx);
        } finally {

            // Clean up ourselves.

            removeListener(ssl);
        }

        // A null reply comes back from processStatus as -32 and is raised as
        // InternalErrorException.
        Hashtable<String, Vector<String>> returnedValuesHash = processStatus(resp);
        int lcc = Integer.parseInt(returnedValuesHash.get("RC").firstElement());
        Vector<String> returnedMessagesVector = new Vector<String>(returnedValuesHash.get("MESSAGES"));

        // Messages are joined the same way.
        String concatMessages = "\n streamsend returned messages are:\n ";
        if (!returnedMessagesVector.isEmpty()){
            for (int i = 0; i< returnedMessagesVector.size(); i++){
                if (returnedMessagesVector.elementAt(i).contains("Internal processStatus")){
                    concatMessages = returnedMessagesVector.elementAt(i) + " ;\n ";
                    break;
                }

                concatMessages += returnedMessagesVector.elementAt(i) + " ;\n ";


            }
        } else {
            concatMessages = "";
        }

        // -32 is the internal processStatus failure code.
        if (lcc == -32)
            throw new InternalErrorException("Internal error in processStatus, return code "+lcc+" "+concatMessages+" ",
                    " streamSend");

        // Codes above 4 are failures.
        if (lcc > 4)
            throw new IOException("streamsend return code " + lcc+concatMessages);
    }

    /**
     * Rewrites the outgoing raw text of one streamsend request: it sets the first quoted value to
     * a length and appends the stream after the request.
     */
    private class StreamSender implements ConversationListener {

        /**
         * The stream text to append to the request.
         */
        String data;

        /**
         * Keeps the stream for use when the raw request event arrives.
         */
        public StreamSender(String stream) {

            // Stored as given.
            data = stream;
        }

        /**
         * Only the raw outgoing event is handled; it is edited in place through the StringBuffer
         * it returns.
         */
        public void eventPerformed(ConversationEvent event) {

            // Every other event is ignored.
            if (!(event instanceof ConversationRawOutEvent))
                return;
            // The raw request text; edits to it change what is sent.
            StringBuffer text = ((ConversationRawOutEvent) event).getRequest();
            // Start of the first quoted value in the raw text.
            int start = text.indexOf("\"") + 1;
            // The closing quote of that same value.
            int end = text.indexOf("\"",start);
            // The length counts from the "streamsend" text to the end, plus 1, plus the stream
            // length. With raw text of 40 characters, "streamsend" at index 1 and a 100-character
            // stream, len is 40 - 1 + 1 + 100 = 140.
            int len = text.length() - text.indexOf("streamsend") + 1
                      + data.length();
            // The length is computed before this replacement, so it uses the text as it stood
            // before the edit.
            text.replace(start,end,Integer.toString(len));
            // The stream is appended after the request text.
            text.append(data);
        }
    }

    /*****************************************************************/
    /*                                                               */
    /* Image is String form of the conversation.                     */
    /*                                                               */
    /* @return        String representation of the conversation      */
    /*                                                               */
    /*****************************************************************/

    public String toString() {

        // Starts with room for 100 characters and grows as needed.
        StringBuffer        s = new StringBuffer(100);

        // Fixed prefix.
        s.append("Conversation with ");
        // The host's name follows the prefix.
        s.append(host.hostName);
        // The cached status is shown only after a status reply has been processed.
        if (status != null) {
            // Opening bracket around the status.
            s.append('(');
            // toString(-2) renders the cached status XML.
            s.append(status.toString(-2));
            // Closing bracket.
            s.append(')');
        }

        // Gives "Conversation with " and the host name, followed by the status in brackets when
        // one is cached.
        return s.toString();
    }
}
