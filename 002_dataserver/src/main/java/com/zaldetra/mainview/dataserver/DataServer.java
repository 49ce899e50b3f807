package com.zaldetra.mainview.dataserver;

import bsh.BshClassManager;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;

import com.zaldetra.JHelpAction;
import com.zaldetra.mainview.VersionNumber;
import com.zaldetra.mainview.nvbapi.Conversation;
import com.zaldetra.mainview.nvbapi.ConversationWriter;
import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.Simulator;
import com.zaldetra.mainview.nvbapi.ViewDefinition;
import com.zaldetra.mainview.nvbapi.XML;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.text.CharacterIterator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.help.HelpBroker;
import javax.help.SwingHelpUtilities;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * An application that collects data from mainview products<br>
 * 
 */
public class DataServer
        extends JFrame
        implements ActionListener,
        MonitorInterface {
    static DataServer ds;
    private static Hashtable<String, String> parms = new Hashtable<String, String>(10);
    private static String traceLevel = null;
    protected static VersionNumber release;
    // Preferences settings
    protected DSPreferences userPreferences; // Program preferences
    /**
     * Starts at 0 so the first getTargets call always builds the table.
     */
    public long lastHostPoll = 0L;
    // Images
    protected Image icon; // Application icon
    // Components
    protected Hashtable<Object, Object> exitAnchor = new Hashtable<Object, Object>(10);
    private ResourceBundle resources; // National language support
    protected Clock clock; // Clock display
    private JProgressBar activity; // Activity in status bar
    // Lists of "things", ordered for fastest use.
    protected static Vector<HostServer> hosts = new Vector<HostServer>(5);
    protected static ListIterator<HostServer> hostsIterator = hosts.listIterator();
    protected TreeSet<ViewDefinition> views = new TreeSet<ViewDefinition>(new ViewComparator()); // GUI views (display layouts)
    protected Vector<Exit> exits = new Vector<Exit>(5); // Exits loaded from script files
    // XML configuration data
    protected XML config; // XML configuration data
    protected Hashtable<String, Monitor> monitors = new Hashtable<String, Monitor>(50);
    // Other components and windows
    protected Setup setupPage = null;
    protected LogViewer logPage = null;
    protected ReqViewer reqPage = null;
    protected StatusViewer statusPage = null;
    // Garbage collection management
    private Timer timer = new Timer();
    // Dialog and file stuff
    private File configFile; // File to save configuration
    // Logging
    public DSLogger log; // Automatically rotating log

    /**
     * ViewDefinition sorter to order Views by name<br>
     *
     */
    private class ViewComparator
            implements
            Comparator<ViewDefinition> {
        /**
         * Override
         */
        public int compare(ViewDefinition o1, ViewDefinition o2) {
            // Views with equal names compare as equal, so a TreeSet keeps only one of them.
            return (o1.getName().compareTo(o2.getName()));
        }
    }

    // Where files live
    protected String logpath = null; // Log files location
    protected String exitpath; // Exit files location
    protected String ourPath; // Base directory for our files
    protected String jarStamp; // jar timestamp
    // Root NameSpace for exits
    public NameSpace rootNS;

    // Miscellaneous
    static int counter = 0;
    static long heartBeatInterval = 300000L;
    /**
     * 300000 ms is 5 minutes.
     */
    static final long TARGETDELTA = 300000L; // Minimum poll rate for targets

    /**
     * Our starting position<br>
     * 
     * @param parmlist - parameters
     */
    public static void main(String[] parmlist) {
        // ds is assigned before init because init and the methods it calls reach the instance
        // through ds (addHost, buildMenus, setLookAndFeel).
        ds = new DataServer();
        // Process parameters, if any
        for (String parm : parmlist) {
            // Only "name=value" is accepted. "a=b=c" and "=x" are rejected. Consecutive delimiters
            // collapse, so "a==b" yields name a and value b.
            StringTokenizer pTok = new StringTokenizer(parm, "=", false);
            if (pTok.countTokens() != 2) {
                System.err.println("Unable to parse parameter " + parm);
            } else {
                // Names are lowercased here, so getParm must be asked with lowercase keys.
                String name = pTok.nextToken().toLowerCase();
                String value = pTok.nextToken();
                // Add to hash table
                parms.put(name, value);
                // Set special handling parms here
                if (name.equalsIgnoreCase("tracelevel")) {
                    traceLevel = value;
                }
            }
        }
        // Parameters must be parsed before init, which reads language, tracelevel and xml.
        ds.init();
        ds.setVisible(true);
        ds.log.exiting("DataServer", "main");
    }

    /**
     * Application initialization<br>
     */
    private void init() {
        // Name used as key for the saved window bounds
        setName("Main");
        // Set possible language support
        String language = null;
        Locale where = getLocale();
        if ((language = getParm("language")) != null) {
            // Only a four-character code is used. Example: "enUS" gives language "en" and country
            // "US". Any other length keeps the frame's locale.
            if (language.length() == 4) {
                where = new Locale(language.substring(0, 2).toLowerCase(), language.substring(2, 4).toUpperCase());
                Locale.setDefault(where);
                UIManager.getDefaults().setDefaultLocale(where);
                JComponent.setDefaultLocale(where);
            }
        }
        // National language support
        resources = ResourceBundle.getBundle("com.zaldetra.mainview.dataserver.DataServer", where);
        try {
            ResourceBundle svn = ResourceBundle.getBundle("com.zaldetra.mainview.dataserver.svn");
            String rel = svn.getString("Revision");
            release = new VersionNumber(2, 0, Integer.parseInt(rel));
        } catch (Exception e) {
            release = new VersionNumber(2, 0, 0);
        }
        String nvbapi = HostServer.VERSION.toString();
        // Establish our location
        ourPath = System.getProperty("user.home") + File.separator + "MAINVIEW" + File.separator;
        logpath = ourPath + "Logs"; // Keep the log files with the XML file
        // Create a logfile. Must be done early to allow logging to start, and must be
        // done before creating the desktop.
        log = new DSLogger("com.zaldetra.mainview.dataserver", logpath + File.separator + "log%g.log");
        // Establish preferences
        userPreferences = new DSPreferences(this);
        String laf = userPreferences.getProperty("LookAndFeel", "default");
        setLookAndFeel(laf);
        // Address where the exits will be stored.
        exitpath = getPathForObject(this);
        // Only a match after the first character counts. The check is case-sensitive.
        if (exitpath.indexOf("mainview") > 0) {
            exitpath = "";
        }
        // Also reached when getPathForObject returns "" after a decoding failure.
        if (exitpath.length() == 0) {
            exitpath = System.getProperty("user.dir");
        }
        exitpath = exitpath + File.separator + "Exits";
        // Set default logging level
        if (traceLevel == null) {
            traceLevel = userPreferences.get("LoggingLevel");
            if (traceLevel == null) {
                traceLevel = "Warning";
            }
        }
        log.setLevel(traceLevel);
        log.entering("DataServer", "init");
        log.config("JVM version " + System.getProperty("java.vm.version"));
        log.config("NVBAPI version " + nvbapi);
        // Log invocation parameters
        Enumeration<String> parmit = parms.keys();
        while (parmit.hasMoreElements()) {
            String key = parmit.nextElement();
            String val = getParm(key);
            log.config("Parm: " + key + "=" + val);
        }
        // Handle close-box pressing and log
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                shutDown();
            }
        });
        // Establish the title bar and the icon
        URL imageURL = getClass().getResource("icon.gif");
        ImageIcon imageIcon = new ImageIcon(imageURL);
        icon = imageIcon.getImage();
        if (icon != null) {
            setIconImage(icon);
        }
        // Get our own timestamp as a jar
        jarStamp = "unknown";
        imageURL = getClass().getResource("DataServer.class");
        try {
            String path = imageURL.getPath();
            if (imageURL.getProtocol().equals("jar")) {
                JarURLConnection jarCon = (JarURLConnection) imageURL.openConnection();
                path = jarCon.getJarFileURL().getPath();
                // Undo any damage to filename by encoding
                path = URLDecoder.decode(path, "UTF-8");
            }
            File f = new File(path);
            if (f.isFile()) {
                Date d = new Date(f.lastModified());
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // GMT keeps the build stamp the same whatever the local time zone.
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                jarStamp = df.format(d);
            }
            log.config("Version " + release.toString() + " loaded from " + f.getPath() + ", built " + jarStamp);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The root namespace must exist before refreshAddOns, since every exit and shellFactory
        // namespace is its child.
        BshClassManager bcm = BshClassManager.createClassManager(null);
        rootNS = new NameSpace(bcm, "root");
        // Make the help work
        SwingHelpUtilities.setContentViewerUI("com.zaldetra.ExternalLinkContentViewerUI");
        JHelpAction.startHelpWorker(this, getString("HelpSet"));
        // Write the title bar
        setTitle(getString("title"));
        Container cp = getContentPane();
        cp.setLayout(new BorderLayout());
        // Build the menu and add to the top of the window
        cp.add(buildMenus(), BorderLayout.NORTH);
        // Add a clock to the display
        cp.add(clock = new Clock(), BorderLayout.CENTER);
        // Add activity monitor to the bottom of the display
        activity = new JProgressBar(JProgressBar.HORIZONTAL, 0, 10);
        activity.setForeground(Color.RED);
        activity.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    listActivity();
                }
            }
        });
        cp.add(activity, BorderLayout.SOUTH);
        // pack sets the natural size first. Saved preferences then override it in getSavedBounds.
        pack();
        // Get last settings, finally. Then load config and last setup
        getSavedBounds(this);
        // The configuration must be loaded before refreshAddOns and the host loop, both of which
        // read it.
        loadConfig();
        refreshAddOns();
        // Find all the mainvew hosts and add them
        XML hsts = config.findElement("hosts");
        // One failing host is logged and the rest are still added.
        for (XML hst : hsts) {
            try {
                addHost(hst);
            } catch (Exception e) {
                // Example: an unparsable port throws here and is caught per host.
                log.severe("Error contacting " + hst.getValue() + ": " + e.getMessage());
            }
        }
        clock.adjustColor();
        // Add help key handling
        JHelpAction.enableHelpKey(getRootPane(), "gui");
        log.exiting("DataServer", "init");
    }

    /**
     * Make CaptureWriter class instance if the parameter is set<br>
     * 
     * @param host - host for which capture is stored in XML
     */
    protected ConversationWriter makeWriter(String host) {
        String xml = getParm("xml");
        // Capture happens only when the xml parameter is given. An IOException also yields null.
        if (xml == null) {
            return null;
        }
        ConversationWriter xmlWriter = null;
        String fileName = logpath + File.separator + host + ".properties";
        try {
            // Each reply reaches the file as it is written
            xmlWriter = new ConversationWriter(new FileWriter(new File(fileName)) {
                public void write(String str) throws IOException {
                    super.write(str);
                    flush();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return xmlWriter;
    }

    /**
     * Get the list of mainview hosts<br>
     * 
     * @return List of mainview hosts
     */
    public Vector<HostServer> getHosts() {
        return hosts;
    }

    /**
     * Add a MainView server to our list-o-hosts.<br>
     * 
     * @param newHost - XML for new host
     */
    public void addHost(XML newHost) throws IOException {
        HostServer newHostServer;
        // The address "simulate", in any case, builds a replay host from the bundled
        // simulation.properties instead of a network connection.
        if (newHost.getAttribute("address").equalsIgnoreCase("simulate")) {
            // Load "recorded" values for later replay
            InputStream simFile = getClass().getResourceAsStream("simulation.properties");
            Properties prop = new Properties();
            prop.load(simFile);
            simFile.close();
            newHostServer = new Simulator(ds.log, prop);
            // Set simulated host name to provided name instead of IP address
            newHostServer.setName(newHost.getValue());
        } else {
            newHostServer = new ServerWrapper(ds, newHost.getValue(), newHost.getAttribute("address"),
                    Integer.parseInt(newHost.getAttribute("port")), newHost, ds.makeWriter(newHost.getValue()));
        }
        // add to our list
        synchronized (hosts) {
            try {
                hosts.add(newHostServer);
            } catch (Exception e) {
            }
        }
        // On a simulator host, call connect immediately, which will update lists.
        if (newHostServer instanceof Simulator) {
            // Only simulators connect here. Other hosts are left to connect on their own.
            newHostServer.connect();
        }
    }

    /**
     * Delete and disconnect a Host mainview to our list-o-hosts.<br>
     * 
     * @param removedHosts - List of removed hosts from UI
     */
    public void deleteHost(Vector<String> removedHosts) {
        // Get the XML list of hosts
        XML hostlist = config.findElement("hosts");
        // loop on the cancelled or deleted hosts from UI
        String removedHost = null;
        synchronized (hosts) {
            // Start of each row or Hosts(Hosts may come in more than one selection)
            for (int j = 0; j < removedHosts.size(); j++) {
                hostsIterator = hosts.listIterator();
                // Retrieve corresponding HostServer object from our cache to disconnect the conversation
                while (hostsIterator.hasNext()) {
                    removedHost = removedHosts.get(j);
                    HostServer removedHostsServer = hostsIterator.next();
                    if (removedHostsServer.getName().equals(removedHost)) {
                        removedHostsServer.disconnect();
                        if (removedHostsServer instanceof ServerWrapper) {
                            ((ServerWrapper) removedHostsServer).heartBeatCancel();
                        }
                        // remove from our list
                        hostsIterator.remove();
                        log.warning("Server " + removedHostsServer.getName() + " is deleted. Canceling HeartBeat and all realted timers..");
                    }
                }
            }
        }
        // In the configuration only the first entry with each removed name is deleted.
        for (int i = 0; i < removedHosts.size(); i++) {
            Iterator<XML> hit = hostlist.iterator();
            while (hit.hasNext()) {
                XML h = hit.next();
                if (h.getValue().equals(removedHosts.get(i))) {
                    hit.remove();
                    break;
                }
            }
        }
        // Save the configuration. Monitors are changed on every save
        ds.saveConfig();
    }

    /**
     * Get the path for an exit class or combined class/jar/zip file<br>
     * 
     * @param obj - Exit object instance
     * @return path
     */
    public static String getPathForObject(Object obj) {
        URL url = getURLForObject(obj);
        // For a class inside a jar, the jar's own location is used, so the result is the jar's
        // directory.
        if (url.getProtocol().equals("jar")) {
            // Use the URL of the jar file itself
            try {
                JarURLConnection jarCon = (JarURLConnection) url.openConnection();
                url = jarCon.getJarFileURL();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            File file = new File(URLDecoder.decode(url.getPath(), "UTF-8"));
            // A class file URL points at a file, so its directory is returned. A directory path is
            // returned as is.
            if (file.isFile()) {
                return file.getParent();
            } else {
                return file.getPath();
            }
        } catch (UnsupportedEncodingException e) {
            System.err.println("Urldecoding error: " + e.getMessage());
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Get the URL for a given class<br>
     *
     * @param obj - Object instance of some class
     * @return URL of the class file from which the object was instantiated
     */
    private static URL getURLForObject(Object obj) {
        String name = obj.getClass().getName();
        int index = name.lastIndexOf('.');
        // The simple name plus ".class" is resolved relative to the class's own package.
        name = name.substring(index + 1) + ".class";
        return obj.getClass().getResource(name);
    }

    /**
     * Refresh exits and views. Possibly called after leaving Exit setup dialog<br>
     */
    protected void refreshAddOns() {
        // New collections replace the old ones rather than clearing them, so a list obtained
        // earlier from getExits or getViews keeps its old contents.
        exits = new Vector<Exit>();
        views = new TreeSet<ViewDefinition>(new ViewComparator());
        refreshAddOn(new File(exitpath));
        // Load local exits and default views
        refreshAddOn(new File(ourPath + "Views"));
        // Load add-ons listed in the XML file
        XML list = config.findElement("addons");
        if (list != null) {
            for (Iterator it = list.iterator(); it.hasNext();) {
                Object obj = it.next();
                refreshAddOn(new File(((XML) obj).getValue()));
            }
        }
        // Check for duplicates.
        for (int i = 0; i < exits.size(); i++) {
            Exit exit = exits.elementAt(i);
            // Get the ID for this exit
            String id = exit.getId();
            // Compare with the rest of the list
            ListIterator<Exit> exi = exits.listIterator(i);
            StringBuffer err = new StringBuffer();
            while (exi.hasNext()) {
                Exit ex2 = exi.next();
                if (exit != ex2) {
                    if (ex2.getId().equals(id)) {
                        err.append(", ");
                        err.append(ex2.getFile());
                        // Remove duplicate
                        exi.remove();
                    }
                }
            }
            if (err.length() > 0) {
                err.insert(0, exit.getFile());
                log.severe(ds.getString("duplicateExit", err.toString()));
            }
        }
    }

    /**
     * Load views and exits.<br>
     * 
     * @param directory - Our exit directory
     */
    private void refreshAddOn(final File directory) {
        // If the directory is not there, no big deal
        if (!directory.exists()) {
            return;
        }
        File[] exitFiles = directory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.endsWith(".bsh")) {
                    return true;
                }
                if (name.endsWith(".vdf")) {
                    return true;
                }
                return false;
            }
        });
        if (exitFiles == null) {
            return;
        }
        for (File exitFile : exitFiles) {
            String name = exitFile.getName();
            if (name.endsWith(".bsh")) {
                try {
                    // Each exit gets its own namespace under rootNS, so exits see the shared root
                    // but not each other's names.
                    NameSpace ns = new NameSpace(rootNS, "ExitID");
                    Interpreter shell = new Interpreter(null, System.out, System.err, false, ns);
                    shell.set("log", log);
                    shell.set("anchor", exitAnchor);
                    shell.set("path", ourPath);
                    String path = exitFile.getAbsolutePath();
                    shell.source(path);
                    // id() must return a String. Any other type fails the cast and is logged as an
                    // unloadable exit.
                    String exitID = (String) shell.eval("id();");
                    if (exitID != null) {
                        exits.add(new Exit(exitID, path));
                    } else {
                        log.warning("Exit " + name + " does not return an id");
                    }
                } catch (EvalError ee) {
                    int ln = -1;
                    try {
                        ln = ee.getErrorLineNumber();
                    } catch (Exception ex) {
                        // Intentionally ignored
                    }
                    log.severe(name + " exit error: " + ee.getLocalizedMessage().trim());
                    if (ln >= 0) {
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(ee.getErrorSourceFile())));
                            String line = "";
                            // Reads ln lines, so line holds line ln counted from 1. If the file is
                            // shorter, line is null.
                            for (int j = 0; j < ln; j++) {
                                line = reader.readLine();
                            }
                            reader.close();
                            log.severe("Exit line " + ln + ": " + line);
                        } catch (Exception e) {
                            // Intentionally ignored
                        }
                    }
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Unable to load exit " + name, e);
                }
            } else if (name.endsWith(".vdf")) {
                try {
                    ViewDefinition view = new ViewDefinition(exitFile);
                    // force the name
                    view.setName(name);
                    views.add(view);
                } catch (IOException e) {
                    log.log(Level.SEVERE, "Error reading " + name + ": " + e.toString());
                }
            }
        }
    }

    /**
     * Load the configuration from file<br>
     */
    private void loadConfig() {
        String fileName = "DataServer.xml";
        String pathName = System.getProperty("user.home") + File.separator + "MAINVIEW";
        // Set up the path to the fields directory
        configFile = new File(pathName);
        try {
            // A failure to resolve the directory leaves config and configFile unset.
            configFile = new File(configFile.getCanonicalPath(), fileName);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Unable to find directory " + configFile.getPath(), e);
            return;
        }
        if (configFile.exists()) {
            try (FileReader cfr = new FileReader(configFile)) {
                config = new XML(cfr);
                // Descriptions of views and fields are escaped as they are loaded.
                config = XMLconfigSetSpecialCharacters(config);
            } catch (IOException e) {
                log.log(Level.SEVERE, "Error in XML file", e);
                config = new XML("config");
            }
        } else {
            // Create a new config
            config = new XML("config");
            // Ensure the save directory exists
            File dirFile = new File(configFile.getParent());
            if (!dirFile.exists()) {
                // mkdir creates only the last directory. Its parent must already exist.
                if (!dirFile.mkdir()) {
                    log.severe("Unable to create fields directory " + dirFile);
                } else {
                    log.config("Created fields directory " + dirFile);
                }
            }
        }
        // Ensure the required configuration elements exist
        if (config.findElement("hosts") == null) {
            config.add(new XML("hosts"));
        }
        if (config.findElement("targets") == null) {
            config.add(new XML("targets"));
        }
        // Ensure the schedule elements exist
        if (config.findElement("schedules") == null) {
            config.add(new XML("schedules"));
        }
        // Ensure heartbeat element exists
        if (config.findElement("heartbeat") == null) {
            config.add(new XML("heartbeat"));
        }
        // Ensure default heartbeat frequency exists
        if (config.findElement("heartbeat").getAttribute("heartBeat_Interval") == null) {
            config.findElement("heartbeat").setAttribute("heartBeat_Interval", (int) heartBeatInterval);
            log.info("Default Heartbeat interval was set to " + heartBeatInterval);
        } else {
            heartBeatInterval = config.findElement("heartbeat").getIntAttribute("heartBeat_Interval");
            log.info("Default Heartbeat interval was set to " + heartBeatInterval);
        }
    }

    /**
     * Save the configuration as a file<br>
     */
    public void saveConfig() {
        // Do this silently if no filename
        if (configFile == null) {
            return;
        }
        // Build a DocType header for the file
        config.setDocType(buildFileHeader());
        try {
            String cfg = config.toString();
            FileWriter cfw = new FileWriter(configFile);
            try {
                cfw.write(cfg);
            } finally {
                cfw.close();
            }
        } catch (IOException e) {
            log.log(Level.SEVERE, "Unable to save configuration", e);
        }
        // Rebuild/reset all monitors nased on the configuration
        for (Monitor mon : monitors.values()) {
            mon.setUsed(false);
        }
        XML tgts = config.findElement("targets");
        for (int i = 0; i < tgts.size(); i++) {
            XML target = tgts.elementAt(i);
            for (int j = 0; j < target.getSize(); j++) {
                XML product = target.getElement(j);
                for (int k = 0; k < product.getSize(); k++) {
                    XML view = product.getElement(k);
                    // Key is context.system.server.product.view. Example:
                    // "C1.SYSA.SRV1.PRODX.VIEW1". One monitor exists per distinct key.
                    String key = target.getAttribute("context") + "." + target.getAttribute("system") + "." + target.getAttribute("server") + "."
                            + product.getAttribute("name") + "." + view.getAttribute("name");
                    Monitor mon = monitors.get(key);
                    if (mon == null) {
                        // Create new monitor
                        mon = new Monitor(this, target, product, view);
                        monitors.put(key, mon); // add to
                                                // monitor
                        // list
                        mon.start(); // start it
                    }
                    mon.setUsed(true);
                }
            }
        }
        // Free unused monitors
        Iterator<String> monitorIterator = monitors.keySet().iterator();
        while (monitorIterator.hasNext()) {
            String key = monitorIterator.next();
            Monitor monitor = monitors.get(key);
            if (!monitor.getUsed()) {
                // Removed through the iterator so the hashtable is not changed behind the loop.
                monitor.post(); // signal the thread to die
                monitorIterator.remove();
            }
        }
    }

    //
    //
    // Utility methods that apply in every phase
    //
    //
    /**
     * Get number of MAINVIEW servers we control<br>
     * 
     * @return number of hosts under control
     */
    int getTotalHostCount() {
        if (hosts == null) {
            return 0;
        }
        return hosts.size();
    }

    /**
     * Get a count of the hosts that are currently connected<br>
     * 
     * @return number of connected hosts
     */
    int getActiveHostCount() {
        if (hosts == null) {
            return 0;
        }
        int count = 0;
        for (HostServer host : hosts) {
            if (host.isConnected()) {
                count++;
            }
        }
        return (count);
    }

    /**
     * Sets the location and size of a window from previous<br>
     * 
     * @param c - component whose position and size are restored and saved
     */
    void getSavedBounds(Component c) {
        // Get the current bounds of the frame
        Rectangle bounds = c.getBounds();
        // Override specific properties of the bounds from user preferences
        // setting in the saved Preferences
        String frame = c.getName();
        String temp = userPreferences.get(frame + "h");
        if (temp != null) {
            bounds.height = Integer.parseInt(temp);
        }
        temp = userPreferences.get(frame + "w");
        if (temp != null) {
            bounds.width = Integer.parseInt(temp);
        }
        temp = userPreferences.get(frame + "x");
        if (temp != null) {
            bounds.x = Integer.parseInt(temp);
        }
        temp = userPreferences.get(frame + "y");
        if (temp != null) {
            bounds.y = Integer.parseInt(temp);
        }
        // Prevent putting it offscreen if the resolution has changed
        Dimension screen = getToolkit().getScreenSize();
        // Example on a 1280-wide screen: x 1000 and width 400 moves x to 880. Width 1500 gives x 0
        // and width 1280.
        if (bounds.x + bounds.width > screen.width) {
            int newx = screen.width - bounds.width;
            if (newx > 0) {
                bounds.x = newx;
            } else {
                bounds.x = 0; // force it to the left
                bounds.width = screen.width; // shurnk it
            }
        }
        if (bounds.y + bounds.height > screen.height) {
            int newy = screen.height - bounds.height;
            if (newy > 0) {
                bounds.y = newy;
            } else {
                bounds.y = 0; // force it to the top
                bounds.height = screen.height; // shrink it
            }
        }
        // Reset the bounds of the frame
        c.setBounds(bounds);
        // Add a listener that stores the current bounds of the frame if it changes
        c.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e) {
                Component c = e.getComponent();
                String frame = c.getName();
                userPreferences.put(frame + "x", "" + c.getX());
                userPreferences.put(frame + "y", "" + c.getY());
            }

            public void componentResized(ComponentEvent e) {
                Component c = e.getComponent();
                String frame = c.getName();
                userPreferences.put(frame + "h", "" + c.getHeight());
                userPreferences.put(frame + "w", "" + c.getWidth());
            }
        });
    }

    /**
     * Build the menus for the menubar of the screen.<br>
     * 
     * @return the menubar
     */
    private JMenuBar buildMenus() {
        // Find the menu string
        String[] level1 = getString("menus").split(" ");
        JMenuBar mb = new JMenuBar();
        MenuListener ml = new MenuListener() {
            public void menuSelected(MenuEvent e) {
                JMenu menu = (JMenu) e.getSource();
                checkDisabled(menu.getSubElements());
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        };
        for (String mname : level1) {
            if (mname.equals("-")) {
                mb.add(new JSeparator());
            } else {
                JMenuItem item = buildMenu(mname, ds);
                if (item instanceof JMenu) {
                    ((JMenu) item).addMenuListener(ml);
                }
                mb.add(item);
            }
        }
        return mb;
    }

    /**
     * Build a menu or menu item based on the String<br>
     *
     * @return the built menu or menu item
     */
    public JMenuItem buildMenu(String mname, ActionListener al) {
        // Split names
        String[] subMenus = getString(mname).split("\\|");
        // Check for our name
        String[] name = subMenus[0].split(",");
        JMenuItem menu;
        // Build the menu
        if (subMenus.length > 1) {
            menu = new JMenu(name[0]);
        } else {
            menu = new JMenuItem(name[0]);
            menu.addActionListener(al);
            // Leaf items carry their resource id as the action command, which doMenuCommand
            // matches.
            menu.setActionCommand(mname);
        }
        // Handle mnemonic
        if (name.length > 1) {
            // For letters, the uppercased character equals its key code.
            int keycode = name[1].toUpperCase().charAt(0);
            menu.setMnemonic(keycode);
        }
        // Add sub-elements if any
        for (int i = 1; i < subMenus.length; i++) {
            if (subMenus[i].equals("-")) {
                menu.add(new JSeparator());
            } else if (subMenus[i].equals("<l&f>")) {
                buildLookAndFeelMenu(menu, al);
            } else {
                menu.add(buildMenu(subMenus[i], al));
            }
        }
        return menu;
    }

    /**
     * Check menu items for disable settings<br>
     * 
     * @param menu - sub menu elements
     */
    private void checkDisabled(MenuElement[] menu) {
        // Run on every menu selection, so enablement follows the current configuration. Only
        // "fileClear" has a rule.
        for (int i = 0; i < menu.length; i++) {
            MenuElement element = menu[i];
            if (element instanceof JMenu) {
                checkDisabled(((JMenu) element).getSubElements());
            } else if (element instanceof JPopupMenu) {
                checkDisabled(((JPopupMenu) element).getSubElements());
            } else if (element instanceof JMenuItem) {
                String ac = ((JMenuItem) element).getActionCommand();
                if (ac.equals("fileClear")) {
                    checkFileClear((JMenuItem) element);
                }
            } else {
                log.warning("Unknown menu item " + element.getClass().getName());
            }
        }
    }

    /**
     * Check whether the Clear passwords menu item should be enabled<br>
     *
     * @param item- Menu item to check
     */
    private void checkFileClear(JMenuItem item) {
        boolean enable = false;
        // See if any host has a password
        XML hosts = config.findElement("hosts");
        for (int i = 0; i < hosts.size(); i++) {
            XML host = hosts.getElement(i);
            if (host.getAttribute("code1") != null) {
                enable = true;
            }
        }
        item.setEnabled(enable);
    }

    /**
     * Build the menu for Look-And-Feel processing<br>
     * 
     * @param menu - parent menu
     */
    private void buildLookAndFeelMenu(JMenuItem menu, ActionListener al) {
        UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
        for (UIManager.LookAndFeelInfo lfi : lafs) {
            JMenuItem m = new JMenuItem(lfi.getName());
            m.addActionListener(al);
            m.setActionCommand("landf_" + lfi.getClassName());
            menu.add(m);
        }
    }

    /*
     * Activity display methods
     */
    // Activity hash table
    private Hashtable<String, HostServer> activityHash = new Hashtable<String, HostServer>(10);

    /**
     * Indicate that host activity is occurring<br>
     */
    public void showActivity(String desc, HostServer host) {
        // Activity is keyed by description, so repeating a description replaces its host. The
        // bar's maximum is 10.
        activityHash.put(desc, host);
        activity.setValue(activityHash.size());
    }

    /**
     * Indicate that host activity has ended<br>
     */
    public void endActivity(String desc) {
        activityHash.remove(desc);
        activity.setValue(activityHash.size());
    }

    /**
     * Show current host activity<br>
     */
    private void listActivity() {
        Enumeration<String> ai = activityHash.keys();
        if (!ai.hasMoreElements()) {
            return;
        }
        StringBuffer t = new StringBuffer();
        while (ai.hasMoreElements()) {
            if (t.length() > 0) {
                t.append('\n');
            }
            String key = ai.nextElement();
            HostServer host = activityHash.get(key);
            t.append(host.getName());
            t.append(": ");
            t.append(key);
        }
        JOptionPane.showMessageDialog(null, t.toString());
    }

    /*
     * Menu processing methods
     */
    /**
     * Handle menu clicks<br>
     * 
     * @param e - action event
     */
    public void actionPerformed(ActionEvent e) {
        final String item = e.getActionCommand();
        // Exit runs on the event thread. Every other command runs on a new thread so the menu
        // returns at once.
        if (item.equals("fileExit")) {
            shutDown();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    doMenuCommand(item);
                }
            }).start();
        }
    }

    /**
     * Handle actions asynchronously
     */
    private void doMenuCommand(String item) {
        if (item.equals("fileImport")) {
            new ImportWizard(ds);
        } else if (item.equals("fileExport")) {
            new ExportWizard(ds);
        } else if (item.equals("fileClear")) {
            clearPasswords();
        } else if (item.equals("viewSetup")) {
            if (setupPage != null) {
                setupPage.toFront();
            } else {
                setupPage = new Setup(ds);
                setupPage.setVisible(true);
            }
        } else if (item.equals("viewLog")) {
            if (logPage != null) {
                logPage.toFront();
            } else {
                logPage = new LogViewer(ds);
                logPage.setVisible(true);
            }
        } else if (item.equals("viewReq")) {
            if (reqPage != null) {
                reqPage.toFront();
            } else {
                reqPage = new ReqViewer(ds);
                reqPage.setVisible(true);
            }
        } else if (item.equals("viewStatus")) {
            if (statusPage != null) {
                statusPage.toFront();
            } else {
                statusPage = new StatusViewer(ds);
                statusPage.setVisible(true);
            }
        } else if (item.equals("helpTopics")) {
            showHelpTopic("TOC");
        } else if (item.equals("helpIndex")) {
            showHelpTopic("Index");
        } else if (item.equals("helpSupport")) {
            try {
                Desktop.getDesktop().browse(new URI(getString("supportURL")));
            } catch (Exception e) {
                log.severe("Error opening support page: " + e.toString());
            }
        } else if (item.equals("helpAbout")) {
            DialogPassword.splashScreen(this);
        } else if (item.startsWith("landf_")) {
            // Look-and-feel changes touch Swing components, so they go back to the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Skips the six characters of "landf_".
                    setLookAndFeel(item.substring(6));
                }
            });
        } else {
            log.severe("Unprocessed menu command: " + item);
        }
    }

    /**
     * Clear stored password information<br>
     */
    private void clearPasswords() {
        XML hosts = config.findElement("hosts");
        boolean changed = false; // changes made
        for (int i = 0; i < hosts.size(); i++) {
            XML host = hosts.getElement(i);
            if (host.getAttribute("code1") != null) {
                host.setAttribute("code1", null);
                host.setAttribute("code2", null);
                changed = true;
            }
        }
        for (HostServer hst : DataServer.hosts) { // running hosts would write their codes back at connect
            if (hst instanceof ServerWrapper) {
                ((ServerWrapper) hst).setC1(null);
                ((ServerWrapper) hst).setC2(null);
            }
        }
        if (changed) {
            saveConfig();
        }
    }

    /**
     * Set Look-And-Feel<br>
     * 
     * @param lafName - Look-And-Feel class name
     */
    private void setLookAndFeel(String lafName) {
        String cname = lafName;
        // Fix up look and feel name
        if (lafName.equals("default")) {
            cname = UIManager.getSystemLookAndFeelClassName();
        }
        // Set the new look and feel
        try {
            UIManager.setLookAndFeel(cname);
            SwingUtilities.updateComponentTreeUI(ds);
            ds.pack();
            if (setupPage != null) {
                SwingUtilities.updateComponentTreeUI(setupPage);
            }
            if (logPage != null) {
                SwingUtilities.updateComponentTreeUI(logPage);
            }
            if (reqPage != null) {
                SwingUtilities.updateComponentTreeUI(reqPage);
            }
            if (statusPage != null) {
                SwingUtilities.updateComponentTreeUI(statusPage);
            }
            // Save the preference
            userPreferences.put("LookAndFeel", cname);
        } catch (Exception e) {
            log.severe("Look-and-Feel error: " + e);
        }
    }

    /*
     * Convenience methods
     */
    /**
     * Log the calling method<br>
     * 
     * @param msg - prepended message
     * @param e - exception with stack trace
     * @param caller - class issuing log request
     */
    public void logCaller(String msg, Exception e, Class caller) {
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            StackTraceElement ste = trace[i];
            if (ste.getClassName().equals(caller.getName())) {
                // The frame after the first frame of the caller's class is the code that called
                // into it.
                ste = trace[i + 1];
                log.warning(msg + ste.toString());
                return;
            }
        }
        log.log(Level.SEVERE, "Could not find caller of " + caller.getName(), e);
        log.warning(msg + e);
    }

    /**
     * Display the Help system<br>
     *
     * @param topic - subject on which help is desired
     */
    public void showHelpTopic(String topic) {
        HelpBroker broker = JHelpAction.getHelpBroker();
        if (broker == null) {
            return;
        }
        broker.setCurrentView(topic);
        broker.setDisplayed(true);
    }

    /**
     * Schedule a garbage collection in ten seconds and log the memory released<br>
     */
    public void scheduleGC() {
        TimerTask gcTask = new TimerTask() {
            public void run() {
                Runtime rt = Runtime.getRuntime();
                long before = rt.freeMemory();
                long start = System.currentTimeMillis();
                rt.gc();
                long end = System.currentTimeMillis();
                long after = rt.freeMemory();
                log.fine(after - before + " bytes of memory released in " + (end - start) + "ms.");
            }
        };
        // If we can't schedule, it's no big deal
        try {
            // Ten seconds. Scheduling fails after shutDown has cancelled the timer.
            timer.schedule(gcTask, 10000L);
        } catch (IllegalStateException e) {
            // Intentionally ignored
        }
    }

    /**
     * Handle string substitution<br>
     * 
     * @param id - Identifier of string in resources
     * @param insertion - the replacement text for &1
     * @return String from resources updated with replacement
     */
    protected String getString(String id, String insertion) {
        String[] ids = {insertion};
        return getString(id, ids);
    }

    /**
     * Handle string substitution. Variables are inserted by name. The items are named as &1 - &nnn.<br>
     * 
     * @param id - Identifier of string in resources
     * @param insertions - the replacement texts, in order
     * @return String with the replacements in place
     */
    protected String getString(String id, String[] insertions) {
        StringBuffer t = new StringBuffer(getString(id));
        for (int i = 0; i < insertions.length; i++) {
            String key = "&" + (i + 1);
            int j, p;
            // The scan resumes just past the inserted text, so an insertion that itself contains
            // "&1" is not substituted again. Example: "Dup &1" with insertion "x&1" gives "Dup
            // x&1", not an endless loop.
            for (p = 0; (j = t.indexOf(key, p)) >= 0; p = j + insertions[i].length()) {
                t.replace(j, j + key.length(), insertions[i]);
            }
        }
        return t.toString();
    }

    /* ****************************************************************** */
    /*
     * Methods for use by the separate classes making up this program
     */
    /* ****************************************************************** */
    /**
     * Get the current Logger<br>
     * 
     * @return currently active logger
     */
    public DSLogger getLog() {
        return log;
    }

    /**
     * Get Configuration data<br>
     * 
     * @return XML config data representation
     */
    public XML getConfig() {
        return config;
    }

    /**
     * Return the list of exits<br>
     * 
     * @return the list of exits
     */
    public Vector<Exit> getExits() {
        return exits;
    }

    /**
     * Return the list of views<br>
     *
     * @return the list of views
     */
    public TreeSet<ViewDefinition> getViews() {
        return views;
    }

    /**
     * Create a new interpreter with its own namespace under the root namespace.
     * 
     * @throws EvalError
     */
    public Interpreter shellFactory(String name) throws EvalError {
        NameSpace dataSpace = new NameSpace(rootNS, name);
        Interpreter shell = new Interpreter(null, System.out, System.err, false, dataSpace);
        shell.set("log", log);
        shell.set("anchor", exitAnchor);
        shell.set("path", ourPath);
        return (shell);
    }

    /**
     * Return a String from the properties for the language<br>
     *
     * @param id- the identifier of the string
     * @return the string
     */
    public String getString(String id) {
        // Log missing string ids
        try {
            return (resources.getString(id));
        } catch (Exception e) {
            String eclass = "unknown";
            String emethod = "unknown";
            StackTraceElement[] trace = e.getStackTrace();
            for (StackTraceElement ste : trace) {
                String cn = ste.getClassName();
                // Frames of this class and its nested classes are skipped, so the first other
                // application class is reported.
                if (cn.startsWith("com.zaldetra") && !cn.startsWith(getClass().getName())) {
                    eclass = cn;
                    emethod = ste.getMethodName() + ":" + ste.getLineNumber();
                    break;
                }
            }
            log.logp(Level.WARNING, eclass, emethod, "Missing string: " + id);
            // A missing id is shown as the id itself rather than failing.
            return (id);
        }
    }

    /**
     * Get the XML DocType string in the required format<br>
     *
     * @return file header string
     */
    public String buildFileHeader() {
        // Header, release, header, date, header
        StringBuffer docType = new StringBuffer(100);
        docType.append(ds.getString("ExportHeader1"));
        docType.append(' ');
        docType.append(release.toString());
        docType.append(' ');
        docType.append(ds.getString("ExportHeader2"));
        docType.append(' ');
        // Default pattern and locale, so the date's format depends on the machine.
        docType.append(new SimpleDateFormat().format(new Date()));
        docType.append(' ');
        docType.append(ds.getString("ExportHeader3"));
        return (docType.toString());
    }

    /**
     * Overall terminating function<br>
     */
    private void shutDown() {
        // Shut off GC
        timer.cancel();
        // Signal all monitors to stop
        Enumeration<Monitor> mons = monitors.elements();
        while (mons.hasMoreElements()) {
            mons.nextElement().post();
            Thread.yield();
        }
        // Shutdown open host connections
        for (int i = 0; i < hosts.size(); i++) {
            HostServer hst = hosts.elementAt(i);
            hst.disconnect();
        }
        Thread.yield();
        // Preferences changed less than the save delay ago
        userPreferences.save();
        // Cleanly shut off the logging library
        log.finer("Shutting Down");
        log.close();
        // Tear down AWT resources (the Data Sever window)
        dispose();
        System.exit(0);
    }

    /**
     * Get the instance of the datasever<br>
     * 
     * @return DataServer
     */
    public static DataServer getDataServer() {
        return (ds);
    }

    /**
     * Get a parameter<br>
     * 
     * @param key - Name of invocation parameter
     * @return Value or null
     */
    public String getParm(String key) {
        // Keys are stored lowercased by main.
        return (parms.get(key));
    }

    /*
     * Methods pertaining to selecting targets and monitoring those targets
     */
    protected Hashtable<ServicePoint, Vector<HostServer>> targets = new Hashtable<ServicePoint, Vector<HostServer>>(50);

    /**
     * Get the current list of active targets<br>
     *
     * @return targets
     */
    public Hashtable<ServicePoint, Vector<HostServer>> getTargets() {
        long current = new Date().getTime();
        // Do not allow re-polling faster than a predetermined rate
        if (current - lastHostPoll > TARGETDELTA) {
            targets = buildTargets(hosts, log);
            lastHostPoll = current;
        }
        return (targets);
    }

    /**
     * Create a set of targets from the base list<br>
     * 
     * @param hosts - host list
     * @param log - active Logger
     * @return targets
     */
    public static synchronized Hashtable<ServicePoint, Vector<HostServer>> buildTargets(Vector<HostServer> hosts, Logger log) {
        // new list
        synchronized (hosts) {
            Hashtable<ServicePoint, Vector<HostServer>> newTargets = new Hashtable<ServicePoint, Vector<HostServer>>(50);
            // Loop and process
            hostsIterator = hosts.listIterator();
            while (hostsIterator.hasNext()) {
                HostServer next = hostsIterator.next();
                if (!(next instanceof ServerWrapper)) {
                    continue; // a simulated host has no live targets
                }
                ServerWrapper host = (ServerWrapper) next;
                if (host.isConnected()) {
                    long current = System.currentTimeMillis();
                    // Use Vector from host cache if the prior host cache is < 5 miutes old
                    if (host.serverCacheTargets.isEmpty() == false && (current - host.LastCacheTargetInitialization) < TARGETDELTA
                            && host.isConnected()) {
                        for (ServicePoint point : host.serverCacheTargets.keySet()) {
                            addTarget(newTargets, host, point);
                        }
                        continue;
                    } else {
                        // remove old cache first
                        if (host.serverCacheTargets.isEmpty() == false) {
                            host.serverCacheTargets.clear();
                        }
                    }
                    try {
                        Conversation conv = host.conversationFactory();
                        Vector<ServicePoint> t;
                        try {
                            t = host.loadTargets(conv);
                        } finally {
                            // The conversation is closed even when loadTargets throws.
                            conv.close();
                        }
                        // add each to the mapping
                        String cs = " ";
                        String cp = " ";
                        for (int i = 0; i < t.size(); i++) {
                            // Rebuilt for every point, so the SSI rows come only from the contexts
                            // of the point that opens a new system/product run.
                            Hashtable<String, String> ssiTable = new Hashtable<String, String>();
                            ServicePoint point = t.elementAt(i);
                            // Strip a leading ":" from the contexts list
                            if (point.contexts.startsWith(":")) {
                                // Example: ":A:B" becomes "A:B", which splits to {"A","B"}.
                                point.contexts = point.contexts.substring(point.contexts.indexOf(":") + 1);
                            }
                            String[] servicePointContexts = point.contexts.split(":");
                            // load the SSI table with contexts for the given HOST/System/Product
                            for (int contextsCounter = 0; contextsCounter < servicePointContexts.length; contextsCounter++) {

                                // Each context name is kept once, mapped to the context of the
                                // point that listed it. Empty names are skipped.
                                if (ssiTable.get(servicePointContexts[contextsCounter]) == null && !servicePointContexts[contextsCounter].isEmpty()) {
                                    ssiTable.put(servicePointContexts[contextsCounter], point.context);
                                }
                            }
                            // add the combined context only once per product
                            if (cs.equals(point.system) == false || cp.equals(point.product) == false) {
                                // Load the SSI context from servicePoint
                                int ssiTableSize = ssiTable.size();
                                if (ssiTableSize != 0) {
                                    Enumeration<String> ssiContext = ssiTable.keys();
                                    while (ssiContext.hasMoreElements()) {
                                        String ssiCon = ssiContext.nextElement();
                                        cs = point.system;
                                        cp = point.product;
                                        ServicePoint ssi = new ServicePoint();
                                        ssi.system = cs;
                                        ssi.product = cp;
                                        ssi.context = ssiCon;
                                        ssi.description = "SSI Context";
                                        ssi.sysplex = point.sysplex;
                                        ssi.sysname = point.sysname;
                                        addTarget(newTargets, host, ssi);
                                        // Add the target in serverCache as well
                                        addTarget(host.serverCacheTargets, host, ssi);

                                    }
                                } else {
                                    cs = point.system;
                                    cp = point.product;
                                    ServicePoint all = new ServicePoint();
                                    all.system = cs;
                                    all.product = cp;
                                    all.context = "ALL";
                                    all.description = "Combined context";
                                    all.sysplex = point.sysplex;
                                    all.sysname = point.sysname;
                                    addTarget(newTargets, host, all);
                                    addTarget(host.serverCacheTargets, host, all);
                                }
                            }
                            // add the individual context
                            addTarget(newTargets, host, point);
                            // Add the target in serverCache as well
                            addTarget(host.serverCacheTargets, host, point);
                        }
                        // Stamped only after every point is added. When loading throws, the stamp
                        // is left as it was.
                        host.LastCacheTargetInitialization = System.currentTimeMillis();
                    } catch (IOException e) {
                        log.warning("Error retrieving targets from " + host.getName() + ": " + e.toString());
                    } catch (NullPointerException ne) {
                        // A NullPointerException raised while loading a host's targets is not
                        // logged, and the loop moves to the next host.
                        if (host.isConnected() == false)
                            continue;
                    }
                }
            }
            log.fine("Loaded " + newTargets.size() + " rows");
            return (newTargets);
        }
    }

    /**
     * Add a target to the table<br>
     * 
     * @param newTargets - Table
     * @param host - Server host we are to add
     * @param point - the new target
     */
    private static void addTarget(Hashtable<ServicePoint, Vector<HostServer>> newTargets, HostServer host, ServicePoint point) {
        // Points that compare equal share one host vector. A host is appended once per call, so
        // the same host can appear twice for one point.
        Vector<HostServer> v = newTargets.get(point);
        if (v == null) {
            v = new Vector<HostServer>(5);
            newTargets.put(point, v);
        }
        v.add(host);
    }

    private static XML XMLconfigSetSpecialCharacters(XML config) {
        for (int tgtsCount = 0; tgtsCount < config.getElementCount("targets"); tgtsCount++) {
            XML Targets = config.findElement("targets", tgtsCount);
            for (int tCount = 0; tCount < Targets.getElementCount("target"); tCount++) {
                XML target = Targets.findElement("target", tCount);
                for (int pCount = 0; pCount < target.getElementCount("product"); pCount++) {
                    XML product = target.findElement("product", pCount);
                    for (int vCount = 0; vCount < product.getElementCount("view"); vCount++) {
                        XML view = product.findElement("view", vCount);
                        String vDesc = view.getAttribute("description");
                        vDesc = XMLSpecialCharacterConverter(vDesc);
                        view.setAttribute("description", vDesc);
                        for (int fCount = 0; fCount < view.getElementCount("field"); fCount++) {
                            XML fields = view.getElement(fCount);
                            String fAttribute = fields.getAttribute("description");
                            fAttribute = XMLSpecialCharacterConverter(fAttribute);
                            fields.setAttribute("description", fAttribute);
                        }
                    }
                }
            }
        }
        return config;
    }

    /**
     * Example: "a<b & c" becomes "a&lt;b &amp; c". An empty string gives "". Text must not be
     * null, since the iterator constructor rejects null.
     */
    public static String XMLSpecialCharacterConverter(String Text) {
        final StringBuilder result = new StringBuilder();
        final StringCharacterIterator iterator = new StringCharacterIterator(Text);
        char character = iterator.current();
        while (character != CharacterIterator.DONE) {
            if (character == '<') {
                result.append("&lt;");
            } else if (character == '>') {
                result.append("&gt;");
            } else if (character == '\"') {
                result.append("&quot;");
            } else if (character == '\'') {
                result.append("&#039;");
            } else if (character == '&') {
                result.append("&amp;");
            } else {
                // the char is not a special one
                // add it to the result as is
                result.append(character);
            }
            character = iterator.next();
        }
        return result.toString();
    }
}
