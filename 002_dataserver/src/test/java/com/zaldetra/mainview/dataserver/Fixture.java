package com.zaldetra.mainview.dataserver;

import static org.junit.Assert.assertTrue;

import com.zaldetra.mainview.nvbapi.XML;
import com.zaldetra.mainview.standin.StandInHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: the stand-in host in-process and the Data Server started as its main does,
 * with a configuration written beforehand, and the dialogs a user answers.
 */
class Fixture {
    /**
     * Set by startDataServer; tests and csv() find the program's files under it.
     */
    static File home;

    /** The stand-in host with its sample data, changed by the given key=value pairs */
    static StandInHost startHost(String... settings) throws Exception {
        Properties data = new Properties();
        data.load(StandInHost.class.getResourceAsStream("standin.properties"));
        for (String s : settings) {
            data.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        // Port 0 here. host() reads the port actually used back with getPort.
        return new StandInHost(data, 0).start();
    }

    /** Start the Data Server with this configuration body inside config */
    static DataServer startDataServer(String config, String... parms) throws Exception {
        // A fresh home per start, so no configuration, capture or CSV file carries over from an
        // earlier test.
        home = Files.createTempDirectory("dshome").toFile();
        System.setProperty("user.home", home.getPath());
        new File(home, "MAINVIEW").mkdir();
        FileWriter w = new FileWriter(new File(home, "MAINVIEW/DataServer.xml"));
        // A short heartbeat interval, so a lost or returning host is noticed within waitFor's
        // limit.
        w.write("<config>" + config + "<heartbeat heartBeat_Interval=\"500\"/></config>");
        w.close();
        // main reads DataServer.xml from the user.home set above.
        DataServer.main(parms);
        return DataServer.getDataServer();
    }

    /** The configuration's element for a host */
    static XML configHost(DataServer ds, String name) {
        for (XML h : ds.config.findElement("hosts")) {
            // A host element's value is its name.
            if (h.getValue().equals(name)) {
                return h;
            }
        }
        return null;
    }

    /** The lines the example exit wrote for a view */
    static List<String> csv(String view) throws Exception {
        File f = new File(home, "MAINVIEW/" + view + ".csv");
        // A file not yet written gives an empty list, so waiters can poll before the exit runs.
        return f.exists() ? Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    static String host(String name, StandInHost host) {
        return "<host address=\"localhost\" port=\"" + host.getPort() + "\">" + name + "</host>";
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Twenty seconds; the assertion names what was awaited when it runs out.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Window> T window(Class<T> type) throws Exception {
        // The first showing window of the type is returned. A hidden one left from earlier is
        // skipped.
        final Window[] found = new Window[1];
        waitFor(type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return (T) found[0];
    }

    /** Answer the logon dialog as a user does; returns the message it showed */
    static String logon(String user, String password, boolean keep) throws Exception {
        final DialogPassword dp = window(DialogPassword.class);
        final String[] message = new String[1];
        // Filled in on the event thread. postActionEvent on the password field submits as Enter
        // would.
        SwingUtilities.invokeAndWait(() -> {
            // Read before submitting, so this is the message the dialog opened with, left by any
            // earlier attempt.
            message[0] = dp.logFld.getText().trim();
            dp.fuserID.setText(user);
            dp.fpassword.setText(password);
            dp.cbKeep.setSelected(keep);
            dp.fpassword.postActionEvent();
        });
        waitFor("logon dialog closed", () -> !dp.isShowing());
        return message[0];
    }

    /** The first component of this type, and with this name when one is given, inside c */
    static <T extends Component> T find(Container c, Class<T> type, String name) {
        for (Component child : c.getComponents()) {
            // Matches by component name or, for buttons, by their text.
            if (type.isInstance(child) && (name == null || name.equals(child.getName())
                    || (child instanceof AbstractButton && name.equals(((AbstractButton) child).getText())))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T t = find((Container) child, type, name);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Press the button with this text in the window */
    static void click(Window w, String text) throws Exception {
        AbstractButton b = find(w, AbstractButton.class, text);
        // Wizard buttons become enabled only once their page is ready.
        waitFor(text + " enabled", b::isEnabled);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Answer the option pane that is showing with this value */
    static void answer(Object value) throws Exception {
        final JOptionPane[] pane = new JOptionPane[1];
        waitFor("option pane", () -> {
            for (Window w : Window.getWindows()) {
                // An option pane's dialog holds the pane as the first component of its content
                // pane.
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            return pane[0] != null;
        });
        // Setting the value closes the pane with that answer.
        SwingUtilities.invokeAndWait(() -> pane[0].setValue(value));
    }
}
