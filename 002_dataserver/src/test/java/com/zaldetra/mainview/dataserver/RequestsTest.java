package com.zaldetra.mainview.dataserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.TabularView;
import com.zaldetra.mainview.nvbapi.ViewDefinition;
import com.zaldetra.mainview.nvbapi.XML;
import com.zaldetra.mainview.standin.StandInHost;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * Requests setup, data collection through the example exit, and the Requests window.
 */
public class RequestsTest {
    static final long INTERVAL = 15 * 60000L;

    /**
     * Matches by prefix, not by equality, so a node whose name has more after the given text is
     * still found; the first such child in tree order wins, and null means none matched.
     */
    private static FieldNode child(FieldNode node, String name) {
        for (int i = 0; i < node.getChildCount(); i++) {
            FieldNode c = (FieldNode) node.getChildAt(i);
            if (c.name.startsWith(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Keeps tree order, which the assertions below compare either as is or after sorting.
     */
    private static List<String> names(FieldNode node) {
        List<String> n = new ArrayList<String>();
        for (int i = 0; i < node.getChildCount(); i++) {
            n.add(((FieldNode) node.getChildAt(i)).name);
        }
        return n;
    }

    /** Right-click a cell of the table, as a user opens its pop-up menu */
    private static void rightClick(JTable table, int row, int column) throws Exception {
        // The click is built with the pop-up trigger set and button 3, and lands 5 pixels inside
        // the cell's top-left corner so it hits that cell and not a border.
        SwingUtilities.invokeAndWait(() -> {
            Rectangle cell = table.getCellRect(row, column, true);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 5, cell.y + 5, 1, true, MouseEvent.BUTTON3));
        });
    }

    /** The first component of this type, and with this name when one is given, in a showing window */
    private static <T extends java.awt.Component> T shown(Class<T> type, String name) throws Exception {
        // A list stands in for a result the lambda can't assign; the found.isEmpty() test stops
        // further searching once one window matched, and Fixture.waitFor fails the test if nothing
        // shows within 20 seconds.
        List<T> found = new ArrayList<T>();
        Fixture.waitFor(type.getSimpleName(), () -> {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                T c = w.isShowing() && found.isEmpty() ? Fixture.find(w, type, name) : null;
                if (c != null) {
                    found.add(c);
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private static void expand(SetupRequests sr, FieldNode node) throws Exception {
        // The assertions after each call read the node's children, so they rely on the expansion
        // having filled them in.
        SwingUtilities.invokeAndWait(() -> sr.fieldPane.expandPath(new TreePath(node.getPath())));
    }

    @Test
    public void setupTreeNewRequestApplyCollectsAndCustomize() throws Exception {
        StandInHost host = Fixture.startHost();
        DataServer ds = Fixture.startDataServer("<hosts>" + Fixture.host("MVS1", host) + "</hosts>");
        Fixture.logon("USER01", "SECRET", false);
        Fixture.waitFor("connected", () -> DataServer.hosts.get(0).isConnected());
        ds.actionPerformed(new ActionEvent(ds, 0, "viewSetup"));
        Setup setup = Fixture.window(Setup.class);
        SetupRequests sr = Fixture.find(setup, SetupRequests.class, null);
        JTabbedPane tabs = Fixture.find(setup, JTabbedPane.class, null);
        // Selecting the Requests tab is what starts the tree being built, which the wait below
        // depends on.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedComponent(sr));

        // products > systems > targets > views > fields
        Fixture.waitFor("tree", () -> child(sr.root, "MVMVS") != null);
        synchronized (sr) { // tabSelected has finished building the tree
            Thread.sleep(100);
        }
        FieldNode product = child(sr.root, "MVMVS");
        // Sorted before comparing, so the order the systems appear in the tree doesn't matter.
        assertEquals(List.of("SYSA", "SYSB"), names(product).stream().sorted().toList());
        FieldNode target = null;
        FieldNode system = child(product, "SYSA");
        // The target is picked by exact name because the system also holds a context child and
        // child() matches prefixes; if several are equal the last one is kept.
        for (int i = 0; i < system.getChildCount(); i++) {
            FieldNode t = (FieldNode) system.getChildAt(i);
            if (t.name.equals("SYSA")) {
                target = t;
            }
        }
        assertTrue(names(system).contains("CTXA"));
        expand(sr, target);
        assertEquals(List.of("CPUINTV", "JOBS"), names(target));
        FieldNode view = child(target, "CPUINTV");
        expand(sr, view);
        assertEquals(List.of("SYSNAME", "CPUBUSY", "MIPS", "IORATE"), names(view));
        assertEquals(15, view.interval);

        // New request on a field, Apply: the monitor samples into the example exit
        FieldNode field = child(view, "CPUBUSY");
        // The selection decides which field menuNew makes the request for; Apply then saves it to
        // the configuration and starts collecting.
        SwingUtilities.invokeAndWait(() -> sr.fieldPane.setSelectionPath(new TreePath(field.getPath())));
        sr.actionPerformed(new ActionEvent(sr, 0, "menuNew"));
        Fixture.click(setup, "Apply");
        // csv() gives an empty list while the file is missing, so more than one line means the
        // header plus at least one sample; an exception just means try again.
        Fixture.waitFor("samples in the CSV file", () -> {
            try {
                return Fixture.csv("CPUINTV").size() > 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("TIME,J@TARGET,ZOSSYSTEM,SYSPLEX,PRODUCT,MVTABLE,CPUBUSY", Fixture.csv("CPUINTV").get(0));
        // The first column is a time that changes, so only the end is compared: by the header,
        // SYSA is the target, SYSA the system, PLEX1 the sysplex, MVMVS the product, CPUINTV the
        // view and 42.5 the CPUBUSY value.
        assertTrue(Fixture.csv("CPUINTV").get(1), Fixture.csv("CPUINTV").get(1).endsWith(",SYSA,SYSA,PLEX1,MVMVS,CPUINTV,42.5"));
        // Walks targets > first target > product > view > field to the first request element,
        // whose text names where the samples go.
        XML request = ds.config.findElement("targets").getElement(0).findElement("product").findElement("view")
                .findElement("field").getElement(0);
        assertEquals("CSV", request.getValue());

        // Customize a view: closed with the window's close control, it makes no view
        FieldNode jobs = child(target, "JOBS");
        // The holder starts with the view's own definition, not null, so the assertSame below
        // proves ask() returned null rather than the thread never finishing its assignment.
        ViewDefinition[] made = {jobs.getUserObject()};
        Thread asking = new Thread(() -> made[0] = new ViewCustomizer(ds, jobs.getUserObject(), sr).ask());
        asking.start();
        JDialog closed = (JDialog) SwingUtilities.getWindowAncestor(shown(JTextField.class, "custname"));
        // A WINDOW_CLOSING event stands for the user pressing the window's close control; join
        // waits at most 5 seconds.
        SwingUtilities.invokeAndWait(() -> closed.dispatchEvent(new java.awt.event.WindowEvent(closed, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        asking.join(5000);
        assertSame(null, made[0]);
        // Customize a view: its .vdf shows as a user view and selects its rows
        new Thread(() -> new ViewCustomizer(ds, jobs.getUserObject(), sr).ask()).start();
        JDialog cust = (JDialog) SwingUtilities.getWindowAncestor(shown(JTextField.class, "custname"));
        SwingUtilities.invokeAndWait(() -> {
            Fixture.find(cust, JTextField.class, "custname").setText("MYJOBS");
            Fixture.find(cust, JTextField.class, "custWhere").setText("STATUS=ACTIVE");
            Fixture.find(cust, JTextField.class, "custQwhere").setText("CPUTIME>10");
        });
        Fixture.answer(JOptionPane.OK_OPTION);
        File vdf = new File(Fixture.home, "MAINVIEW/Views/MYJOBS.vdf");
        Fixture.waitFor("vdf written", vdf::exists);
        ds.refreshAddOns();
        // Reloading the target's views after refreshAddOns makes the new .vdf appear as the
        // target's first child, which the next line reads.
        SetupRequests.loadViews(target, ds.views, ds.getTargets(), ds.config);
        FieldNode user = (FieldNode) target.getChildAt(0);
        assertEquals("MYJOBS.vdf", user.name);
        assertTrue(user.user);
        ViewDefinition def = user.getUserObject();
        ServicePoint sp = target.servicePoint;
        com.zaldetra.mainview.nvbapi.Conversation conv = SetupRequests.conversationFactory(sp, ds.getTargets());
        TabularView rows = new TabularView(def, conv, false, def.getWhere());
        // Row indexes start at 1 here, so row 3 is the last of the three rows the where clause
        // selected.
        assertEquals(3, rows.size());
        assertEquals("CICSPRD", rows.getValue(3, "JOBNAME"));

        // a user view that a target's later product uses can't be deleted
        XML uses = new XML(new java.io.StringReader("<target context=\"SYSB\" system=\"SYSB\" server=\"MVSSB\">"
                + "<product name=\"OTHER\"/><product name=\"" + def.getProduct() + "\"><view name=\"" + def.getName() + "\"/></product></target>"));
        ds.config.findElement("targets").add(uses);
        FieldNode shownTarget = target;
        // The tree is told the target's structure changed and is expanded again so the user view's
        // row exists and has bounds to click on.
        SwingUtilities.invokeAndWait(() -> ((javax.swing.tree.DefaultTreeModel) sr.fieldPane.getModel()).nodeStructureChanged(shownTarget));
        expand(sr, target);
        SwingUtilities.invokeAndWait(() -> {
            Rectangle at = sr.fieldPane.getRowBounds(sr.fieldPane.getRowForPath(new TreePath(user.getPath())));
            sr.fieldPane.dispatchEvent(new MouseEvent(sr.fieldPane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    at.x + 5, at.y + 5, 1, true, MouseEvent.BUTTON3));
        });
        // Found by its text, which Fixture.find matches for buttons and menu items when the
        // component has no such name.
        javax.swing.JMenuItem deleteView = shown(javax.swing.JMenuItem.class, "Delete user view");
        assertFalse(def.getProduct() + " " + def.getName(), deleteView.isEnabled());
        // Hiding the menu's parent closes the pop-up; removing the extra target afterwards puts
        // the configuration back for the steps that follow.
        SwingUtilities.invokeAndWait(() -> deleteView.getParent().setVisible(false));
        ds.config.findElement("targets").removeElement(uses);

        // View > Requests: Edit, with Setup on another tab, opens Setup at the request's field
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(0));
        ReqViewer rv = new ReqViewer(ds);
        SwingUtilities.invokeAndWait(() -> {
            synchronized (sr) { // Edit ends before any tree rebuild it may have started
                rv.actionPerformed(new ActionEvent(rv, 0, "menuEdit"));
            }
        });
        Thread.sleep(500);
        synchronized (sr) { // no tree rebuild is running
            assertSame(sr, tabs.getSelectedComponent());
            TreePath selected = sr.fieldPane.getSelectionPath();
            assertTrue(String.valueOf(selected), selected != null && ((FieldNode) selected.getLastPathComponent()).name.startsWith("CPUBUSY"));
        }

        // Setup > Requests: right-click the request, Delete, Apply: the request is gone
        JTable table = Fixture.find(sr, JTable.class, null);
        // The right-click on row 0 picks the request that the menu's Delete then removes; after
        // Apply no request element may remain, as it was the only one.
        rightClick(table, 0, 0);
        SwingUtilities.invokeAndWait(() -> sr.actionPerformed(new ActionEvent(sr, 0, "menuDelete")));
        Fixture.click(setup, "Apply");
        assertFalse(ds.config.toString(), ds.config.toString().contains("</request>"));

        // View > Requests: a schedule edited on the schedule column is kept by a later Delete there
        ds.config.remove(ds.config.findElement("schedules"));
        ds.config.remove(ds.config.findElement("targets"));
        ds.config.add(new XML(new java.io.StringReader("<schedules><schedule earliest=\"0:00\" latest=\"24:00\">ALLDAY</schedule></schedules>")));
        ds.config.add(new XML(new java.io.StringReader("<targets><target context=\"SYSA\" system=\"SYSA\" server=\"MVSSA\">"
                + "<product name=\"MVMVS\"><view name=\"CPUINTV\"><field name=\"CPUBUSY\"><request schedule=\"ALLDAY\">CSV</request>"
                + "</field><field name=\"MIPS\"><request>CSV</request></field></view></product></target></targets>")));
        ds.actionPerformed(new ActionEvent(ds, 0, "viewReq"));
        ReqViewer requests = Fixture.window(ReqViewer.class);
        JTable requestTable = Fixture.find(requests, JTable.class, null);
        rightClick(requestTable, 0, 8); // the schedule column: Edit edits the schedule
        // Edit and Delete each open a modal dialog and block, so they run on their own threads
        // while the test answers.
        new Thread(() -> requests.actionPerformed(new ActionEvent(requests, 0, "menuEdit"))).start();
        ScheduleDialog dialog = shown(ScheduleDialog.class, null);
        SwingUtilities.invokeAndWait(() -> dialog.latest.setText("23:59"));
        Fixture.answer(JOptionPane.OK_OPTION);
        // The wait proves the edited schedule reached the configuration before the Delete on
        // another row.
        Fixture.waitFor("schedule saved", () -> "23:59".equals(ds.config.findElement("schedules").getElement(0).getAttribute("latest")));
        rightClick(requestTable, 1, 0);
        new Thread(() -> requests.actionPerformed(new ActionEvent(requests, 0, "menuDelete"))).start();
        Fixture.answer(JOptionPane.OK_OPTION);
        Thread.sleep(500);
        // Splitting on the closing tag gives one more piece than there are tags, so one request
        // left splits into 2 pieces and counts 1.
        assertEquals(ds.config.toString(), 1, ds.config.toString().split("</request>").length - 1);
        assertEquals("23:59", ds.config.findElement("schedules").getElement(0).getAttribute("latest"));
        host.close();
    }
}
