/*
 * Stand-in for the maker's help helper com.zaldetra.JHelpAction, which no registry serves.
 * Written from its callers in the Data Server; it hands the work on to JavaHelp.
 */
package com.zaldetra;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractAction;
import javax.swing.JRootPane;

/**
 * An action that shows one help ID, and the shared help broker of the program.
 */
public class JHelpAction extends AbstractAction {
    private static HelpBroker broker;
    private final String id;

    private JHelpAction(String label, String id) {
        super(label);
        this.id = id;
    }

    /**
     * Load the help set from the class path and make the help broker
     *
     * @param owner - component whose class loader finds the help set
     * @param helpSetName - class path name of the .hs file
     */
    public static void startHelpWorker(Component owner, String helpSetName) {
        try {
            ClassLoader loader = owner.getClass().getClassLoader();
            URL url = HelpSet.findHelpSet(loader, helpSetName);
            broker = new HelpSet(loader, url).createHelpBroker();
        } catch (Exception e) {
            System.err.println("Help set " + helpSetName + " not loaded: " + e);
        }
    }

    /**
     * @return the help broker, or null when no help set was loaded
     */
    public static HelpBroker getHelpBroker() {
        return broker;
    }

    /**
     * Make F1 in a window show a help ID
     */
    public static void enableHelpKey(JRootPane root, String id) {
        if (broker != null) {
            broker.enableHelpKey(root, id, null);
        }
    }

    /**
     * Make F1 in a component show a help ID
     */
    public static void enableHelp(Component c, String id) {
        if (broker != null) {
            broker.enableHelp(c, id, null);
        }
    }

    /**
     * An action for a Help button that shows a help ID
     */
    public static JHelpAction getShowIDInstance(String label, String id) {
        return new JHelpAction(label, id);
    }

    /**
     * An action for a Help button of a window that shows a help ID
     */
    public static JHelpAction getShowIDInstance(String label, String id, Window owner) {
        return new JHelpAction(label, id);
    }

    /**
     * Show the help ID
     */
    public void actionPerformed(ActionEvent e) {
        if (broker != null) {
            broker.setCurrentID(id);
            broker.setDisplayed(true);
        }
    }
}
