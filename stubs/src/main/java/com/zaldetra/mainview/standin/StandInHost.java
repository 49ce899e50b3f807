/*
 * Stand-in for a MainView host: a MainView host can't be had here, so this small server speaks the
 * NVBAPI socket protocol as the nvbapi client expects it, serving its views from a data file in
 * the format the nvbapi Simulator replays and the capture writers write. It is not a MainView
 * host: it holds no real systems, only the rows of its data file.
 */
package com.zaldetra.mainview.standin;

import com.zaldetra.mainview.nvbapi.XML;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data file keys: hostLvl (n.n.n), hostName, canonicalHostName, passphrase (y/n), user.ID=password;
 * CONTEXT.PRODUCT.VIEW (context UNKNOWN serves every context) = first line of a data reply,
 * continued in KEY1, KEY2.. up to a line starting "&lt;/"; more rows under CONTEXT.PRODUCT.VIEW.n.;
 * the map under CONTEXT.PRODUCT.VIEW.MAP, .MAP1..; symbols under PRODUCT.VIEW.SYMBOL or SYMBOL.
 */
public class StandInHost implements Runnable {
    static final Charset CHARSET = Charset.forName("ISO-8859-1");
    private static final Pattern ATTRIBUTE = Pattern.compile("\"([^\"]*)\"");
    private static final Pattern TERM = Pattern.compile("\\s*'?([^<>=' ]+)'?\\s*(<>|>=|<=|=|>|<)\\s*'?(.*?)'?\\s*");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Properties data;
    private final ServerSocket server;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<Socket, Boolean> open = new ConcurrentHashMap<Socket, Boolean>();

    /**
     * Listen on a loopback port
     *
     * @param data - the host's settings and views
     * @param port - port to listen on, 0 for a free one
     */
    public StandInHost(Properties data, int port) throws IOException {
        this.data = data;
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                passwords.put(key.substring(5).toUpperCase(), data.getProperty(key));
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** @return the port listened on */
    public int getPort() {
        return server.getLocalPort();
    }

    /** Stop: no more connections, and the open ones are closed */
    public void close() throws IOException {
        server.close();
        for (Socket s : open.keySet()) {
            s.close();
        }
    }

    /** Start accepting connections in the background */
    public StandInHost start() {
        Thread t = new Thread(this, "StandInHost:" + getPort());
        t.setDaemon(true);
        t.start();
        return this;
    }

    /**
     * java com.zaldetra.mainview.standin.StandInHost PORT [DATAFILE]
     */
    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        InputStream in = args.length > 1 ? new FileInputStream(args[1]) : StandInHost.class.getResourceAsStream("standin.properties");
        data.load(in);
        in.close();
        StandInHost host = new StandInHost(data, args.length > 0 ? Integer.parseInt(args[0]) : 3940);
        System.out.println("Stand-in MainView host " + data.getProperty("hostName") + " listening on localhost:" + host.getPort());
        host.run();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "StandInConnection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket s) {
        Connection c = new Connection();
        open.put(s, true);
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String body;
            while ((body = receive(in)) != null) {
                String reply = c.answer(body);
                out.write(frame(reply).getBytes(CHARSET));
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("Stand-in host connection ended: " + e);
        } finally {
            open.remove(s);
        }
    }

    /** Read one request: the header, then as many characters as it says */
    static String receive(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            header.write(b);
            if (b == '>' && header.toString("ISO-8859-1").endsWith("?>")) {
                break;
            }
        }
        if (b < 0) {
            return null;
        }
        String h = header.toString("ISO-8859-1");
        int l = h.indexOf(" l=\"") + 4;
        byte[] body = new byte[Integer.parseInt(h.substring(l, h.indexOf('"', l)))];
        int got = 0;
        while (got < body.length && (b = in.read(body, got, body.length - got)) >= 0) {
            got += b;
        }
        return new String(body, 0, got, CHARSET);
    }

    static String frame(String body) {
        return "<?nvbapi l=\"" + body.length() + "\" reqtok=\"0\"?>" + body;
    }

    /** Parse a request, escaping what the client leaves raw in attribute values */
    static XML parse(String body) throws IOException {
        Matcher m = ATTRIBUTE.matcher(body);
        StringBuffer sb = new StringBuffer(body.length() + 20);
        while (m.find()) {
            String v = m.group(1).replace("&", "&amp;").replace("<", "&lt;");
            m.appendReplacement(sb, Matcher.quoteReplacement("\"" + v + "\""));
        }
        m.appendTail(sb);
        return new XML(new StringReader(sb.toString()));
    }

    static String attr(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    static String status(int cc, int messages) {
        return "<status last-cc=\"" + cc + "\" number-msg=\"" + messages + "\"/>";
    }

    static String hex(int bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02X", RANDOM.nextInt(256)));
        }
        return sb.toString();
    }

    /** Decode a session-req name with the key sent on that socket */
    static String decode(String name, String key) {
        int keylen = key.length() / 2;
        StringBuffer login = new StringBuffer();
        for (int i = 0; i < name.length() / 2; i++) {
            int k = Integer.parseInt(key.substring((i % keylen) * 2, (i % keylen) * 2 + 2), 16);
            login.append((char) (Integer.parseInt(name.substring(i * 2, i * 2 + 2), 16) ^ k));
        }
        return login.toString();
    }

    /** Split a protocol 6 login string: fields of a 2-character length then the text */
    static List<String> loginFields(String login) {
        List<String> fields = new ArrayList<String>();
        int p = 0;
        while (p + 2 <= login.length()) {
            String len = login.substring(p, p + 2);
            int n = len.equals("-0") ? 100 : Integer.parseInt(len);
            fields.add(login.substring(p + 2, p + 2 + n));
            p += 2 + n;
        }
        return fields;
    }

    /** Lines of a data file entry wrapped in one root, as the Simulator reads them */
    XML entry(String key) throws IOException {
        String t = data.getProperty(key);
        if (t == null) {
            return null;
        }
        StringBuffer buff = new StringBuffer("<nvbapi>");
        for (int i = 1; t != null; i++) {
            buff.append('\n').append(t);
            t = t.startsWith("</") ? null : data.getProperty(key + i);
        }
        buff.append("</nvbapi>");
        return new XML(new StringReader(buff.toString())).getElement(0);
    }

    /** One socket: the control socket or a conversation */
    class Connection {
        String key;
        String context = "*";
        String product = "";
        String view;
        String viewKey;
        String sortField;
        boolean ascending;
        Long timeSet;
        List<String> messages = new ArrayList<String>();

        String answer(String body) throws IOException {
            String raw = null;
            if (body.startsWith("<streamsend")) {
                int end = body.indexOf("/>") + 2;
                raw = body.substring(end);
                body = body.substring(0, end);
            }
            XML req = parse(body);
            String tag = req.getTag();
            if (tag.equals("control-req")) {
                key = hex(4);
                return "<control-resp version=\"" + data.getProperty("hostLvl") + "\" sysname=\"" + attr(data.getProperty("hostName"))
                        + "\" passphrase=\"" + data.getProperty("passphrase", "n") + "\" newid=\"" + key + "\"/>";
            } else if (tag.equals("session-req")) {
                return logon(req.getAttribute("name"));
            } else if (tag.equals("open")) {
                if (sessions.containsKey(req.getAttribute("id"))) {
                    return "<open-resp rc=\"0\"/>";
                }
                return "<open-resp rc=\"8\"><messages><msg>BBWIC051E Session expired or not known</msg></messages></open-resp>";
            } else if (tag.equals("access")) {
                context = req.getAttribute("context");
                product = req.getAttribute("product");
                view = null;
                return status(0, 0);
            } else if (tag.equals("view-set")) {
                return viewSet(req);
            } else if (tag.equals("map-get")) {
                XML map = viewKey == null ? null : entry(viewKey + ".MAP");
                if (map == null) {
                    return fail("BBWIC101E No map for view " + view);
                }
                return map(map, "yes".equals(req.getAttribute("hyperlink")));
            } else if (tag.equals("data-get")) {
                return dataGet(req);
            } else if (tag.equals("time-set")) {
                return timeSet(req);
            } else if (tag.equals("action-execute")) {
                String parm = req.findElement("act-parm") == null ? null : req.findElement("act-parm").getValue();
                System.out.println("action-execute " + req.getAttribute("command") + " " + (parm == null ? "" : parm));
                if ("SORT".equalsIgnoreCase(req.getAttribute("command")) && parm != null && parm.length() > 2) {
                    sortField = parm.substring(0, parm.length() - 2);
                    ascending = !parm.endsWith(".D");
                }
                return status(0, 0);
            } else if (tag.equals("dictionary-set")) {
                System.out.println("dictionary-set " + req.getAttribute("symbol") + "=" + req.getValue());
                return status(0, 0);
            } else if (tag.equals("streamsend")) {
                System.out.println("streamsend " + req.getAttribute("name") + " " + raw.length() + " characters");
                return status(0, 0);
            } else if (tag.equals("extract") && "symbol".equals(req.getAttribute("type"))) {
                String name = req.getValue().trim().toUpperCase();
                String v = data.getProperty((product + "." + view + "." + name).toUpperCase(), data.getProperty(name));
                if (v == null) {
                    return fail("BBWIC102E Symbol " + name + " not found");
                }
                return "<symbol name=\"" + attr(name) + "\">" + attr(v) + "</symbol>";
            } else if (tag.equals("extract")) {
                StringBuffer sb = new StringBuffer("<messages>");
                for (String m : messages) {
                    sb.append("<msg>").append(attr(m)).append("</msg>");
                }
                messages.clear();
                return sb.append("</messages>").toString();
            }
            return fail("BBWIC100E Request " + tag + " not supported");
        }

        /** A status with last-cc 8 and its message waiting to be extracted */
        String fail(String message) {
            messages.add(message);
            return status(8, 1);
        }

        String logon(String name) {
            List<String> f;
            try {
                f = loginFields(decode(name, key));
            } catch (RuntimeException e) { // not coded with this socket's key
                f = java.util.Arrays.asList("?", "");
            }
            String user = f.get(0).toUpperCase();
            String pass = passwords.get(user);
            if (pass == null || !pass.equals(f.get(1))) {
                return "<session-resp><messages><msg>BBWIC011E Logon refused for " + attr(user)
                        + ": user ID or password not valid</msg></messages></session-resp>";
            }
            if (f.size() > 2 && f.get(2).length() > 0) {
                passwords.put(user, f.get(2));
            }
            String token = hex(8);
            sessions.put(token, user);
            return "<session-resp id=\"" + token + "\"/>";
        }

        String viewSet(XML req) throws IOException {
            String name = req.getValue().trim();
            XML inline = req.findElement("inline-view");
            if (inline != null) {
                Matcher m = Pattern.compile("<name>\\s*'?([^'\\s]+)").matcher(inline.getValue());
                name = m.find() ? m.group(1) : "";
            }
            String k = (context.equals("*") ? "UNKNOWN" : context) + "." + product + "." + name;
            if (data.getProperty(k.toUpperCase()) == null) {
                k = "UNKNOWN." + product + "." + name;
            }
            if (data.getProperty(k.toUpperCase()) == null) {
                messages.add("BBWIC103E View " + name + " not found");
                return "<status last-cc=\"8\" number-msg=\"1\" target=\"" + attr(context) + "\"/>";
            }
            if (!name.equalsIgnoreCase(view)) {
                sortField = null;
            }
            view = name.toUpperCase();
            viewKey = k.toUpperCase();
            return status(0, 0);
        }

        String map(XML map, boolean hyperlinks) {
            StringBuffer sb = new StringBuffer("<map target=\"" + attr(context) + "\" product=\"" + attr(product) + "\" view=\"" + view + "\">");
            for (XML e : map) {
                XML el = e.clone();
                if (!hyperlinks && el.findElement("hyperlinks") != null) {
                    el.removeElement(el.findElement("hyperlinks"));
                }
                sb.append(el.toStringBuffer(-1));
            }
            return sb.append("</map>").toString();
        }

        /** The rows of the current view: the first entry, then further start rows in order */
        List<XML> rows() throws IOException {
            List<XML> rows = new ArrayList<XML>(entry(viewKey));
            TreeMap<Integer, String> more = new TreeMap<Integer, String>();
            for (String k : data.stringPropertyNames()) {
                if (k.matches(Pattern.quote(viewKey) + "\\.\\d+\\.")) {
                    more.put(Integer.parseInt(k.substring(viewKey.length() + 1, k.length() - 1)), k);
                }
            }
            for (String k : more.values()) {
                rows.addAll(entry(k));
            }
            return rows;
        }

        String dataGet(XML req) throws IOException {
            if (viewKey == null) {
                return fail("BBWIC104E No view set");
            }
            XML map = entry(viewKey + ".MAP");
            List<XML> rows = rows();
            try {
                rows.removeIf(r -> !matches(r, map, req.getAttribute("where")) || !matches(r, map, req.getAttribute("qwhere")));
                if (sortField != null) {
                    rows.sort((a, b) -> (ascending ? 1 : -1) * compare(value(a, map, sortField), value(b, map, sortField)));
                }
            } catch (IllegalArgumentException e) {
                return fail("BBWIC105E " + e.getMessage());
            }
            int start = Integer.parseInt(req.getAttribute("startrow"));
            String n = req.getAttribute("numrows");
            int count = n == null || n.equals("max") ? rows.size() : Integer.parseInt(n);
            int end = Math.min(rows.size(), start - 1 + count);
            boolean tagged = "tagged".equals(req.getAttribute("type"));
            Date time = new Date();
            if (timeSet != null) {
                String ntvl = data.getProperty((product + "." + view + ".NTVLMINS").toUpperCase());
                long step = ntvl == null ? 1000L : Integer.parseInt(ntvl.trim(), 16) * 60000L;
                long offset = java.util.TimeZone.getDefault().getOffset(timeSet);
                time = new Date((timeSet + offset) / step * step - offset);
            }
            StringBuffer sb = new StringBuffer(1000);
            sb.append("<data total-rows=\"").append(rows.size()).append("\" numrows=\"").append(Math.max(0, end - start + 1));
            sb.append("\" startrow=\"").append(start).append("\" local-date=\"").append(new SimpleDateFormat("yyyy-MM-dd").format(time));
            sb.append("\" local-time=\"").append(new SimpleDateFormat("HH:mm:ss").format(time)).append(":00\" target=\"").append(attr(context));
            sb.append("\" product=\"").append(attr(product)).append("\" view=\"").append(view).append("\">");
            for (int i = start - 1; i < end; i++) {
                XML row = rows.get(i);
                String target = row.getAttribute("target") == null ? context : row.getAttribute("target");
                sb.append("<row target=\"").append(attr(target)).append("\">");
                if (tagged) {
                    if (row.size() > 0 || map == null) {
                        for (XML col : row) {
                            sb.append(col.toStringBuffer(-1));
                        }
                    } else {
                        for (XML e : map) {
                            sb.append("<col c=\"").append(attr(e.getAttribute("id"))).append("\"><![CDATA[");
                            sb.append(value(row, map, e.getAttribute("id"))).append("]]></col>");
                        }
                    }
                } else {
                    sb.append("<![CDATA[").append(row.getValue()).append("]]>");
                }
                sb.append("</row>");
            }
            return sb.append("</data>").toString();
        }

        String timeSet(XML req) {
            String date = req.getAttribute("date");
            String time = req.getAttribute("time");
            if ("*".equals(date) || "*".equals(time) || ("current".equals(date) && "current".equals(time))) {
                timeSet = null;
            } else if (!"=".equals(time)) {
                try {
                    String d = "current".equals(date) || "=".equals(date) ? new SimpleDateFormat("ddMMMyyyy", Locale.US).format(new Date()) : date;
                    String t = "current".equals(time) ? new SimpleDateFormat("HH:mm:ss").format(new Date()) : time;
                    timeSet = new SimpleDateFormat("ddMMMyyyy HH:mm:ss", Locale.US).parse(d + " " + t).getTime();
                } catch (ParseException e) {
                    return fail("BBWIC106E Date or time not valid: " + date + " " + time);
                }
            }
            return status(0, 0);
        }
    }

    /** The value of a field in a row: a tagged column, or the mapped text at the field's offset */
    static String value(XML row, XML map, String field) {
        for (XML col : row) {
            if (field.equalsIgnoreCase(col.getAttribute("c"))) {
                return col.getValue().trim();
            }
        }
        if (map != null) {
            for (XML e : map) {
                if (field.equalsIgnoreCase(e.getAttribute("id")) || field.equalsIgnoreCase(e.getAttribute("name"))) {
                    String text = row.getValue();
                    int off = Integer.parseInt(e.getAttribute("offset"));
                    int end = Math.min(text.length(), off + Integer.parseInt(e.getAttribute("width")));
                    return off >= end ? "" : text.substring(off, end).trim();
                }
            }
        }
        throw new IllegalArgumentException("Field " + field + " not in view");
    }

    static int compare(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    /** A where clause: FIELD op VALUE terms joined by AND; a value ending in * matches a prefix */
    static boolean matches(XML row, XML map, String where) {
        if (where == null || where.trim().length() == 0) {
            return true;
        }
        for (String term : where.split("(?i)\\s+AND\\s+")) {
            Matcher m = TERM.matcher(term);
            if (!m.matches()) {
                throw new IllegalArgumentException("Where clause not valid: " + term);
            }
            String v = value(row, map, m.group(1));
            String want = m.group(3);
            String op = m.group(2);
            boolean ok;
            if (want.endsWith("*") && (op.equals("=") || op.equals("<>"))) {
                ok = v.toUpperCase().startsWith(want.substring(0, want.length() - 1).toUpperCase()) == op.equals("=");
            } else {
                int c = compare(v, want);
                ok = op.equals("=") ? c == 0 : op.equals("<>") ? c != 0 : op.equals(">") ? c > 0 : op.equals("<") ? c < 0 : op.equals(">=") ? c >= 0 : c <= 0;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }
}
