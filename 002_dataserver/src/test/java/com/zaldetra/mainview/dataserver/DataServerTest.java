/*
 * Starts the whole program once, with user.home set to a temporary folder. It checks the main
 * window's title and menu commands, the help IDs and navigator views, and the five-digit limit on
 * the port cell. It also covers the log window with an empty or missing log folder, the logging
 * level applied from General setup, and clock and look-and-feel choices reaching DataServer.ini.
 * The last three tests drive ScheduleDialog through check() and edited() without showing it.
 */
package com.zaldetra.mainview.dataserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldetra.JHelpAction;
import com.zaldetra.mainview.nvbapi.XML;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.HashSet;
import java.util.Set;

import javax.help.HelpBroker;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program starts with its window built from the bundle; the schedule dialog's rules.
 */
public class DataServerTest {
    /**
     * One instance is shared by every test, and some tests change its state, such as the logging
     * level and log path.
     */
    static DataServer ds;

    @BeforeClass
    public static void start() throws Exception {
        // This is set before main so that DataServer.ini and the program's other files are created
        // under a fresh folder.
        System.setProperty("user.home", Files.createTempDirectory("dshome").toString());
        DataServer.main(new String[0]);
        ds = DataServer.getDataServer();
    }

    /**
     * A depth-first walk over a menu tree that collects every item's action command. Submenus and
     * popup menus are reached through getSubElements.
     */
    private static void commands(MenuElement e, Set<String> found) {
        if (e instanceof JMenuItem && ((JMenuItem) e).getActionCommand() != null) {
            found.add(((JMenuItem) e).getActionCommand());
        }
        for (MenuElement sub : e.getSubElements()) {
            commands(sub, found);
        }
    }

    /**
     * A menu bar is itself a MenuElement, so the walk switches to commands there instead of
     * descending into it as a Container.
     */
    private static void findMenus(Component c, Set<String> found) {
        if (c instanceof MenuElement) {
            commands((MenuElement) c, found);
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                findMenus(child, found);
            }
        }
    }

    @Test
    public void mainWindowHasItsMenus() {
        assertTrue(ds.isVisible());
        assertEquals("MAINVIEW Data Server", ds.getTitle());
        Set<String> found = new HashSet<String>();
        findMenus(ds.getContentPane(), found);
        // These are the commands the main menus must offer; a missing one fails with its name as
        // the message.
        for (String cmd : new String[] {"fileImport", "fileExport", "fileClear", "fileExit", "viewSetup", "viewLog", "viewReq",
                "viewStatus", "helpTopics", "helpIndex", "helpSupport", "helpAbout"}) {
            assertTrue(cmd, found.contains(cmd));
        }
        // Look-and-feel items use landf_ followed by a class name, as the Nimbus command in a
        // later test shows.
        assertTrue(found.stream().anyMatch(c -> c.startsWith("landf_")));
        assertNotNull(ds.config.findElement("hosts"));
    }

    @Test
    public void helpShowsEveryIdTheWindowsUse() {
        HelpBroker broker = JHelpAction.getHelpBroker();
        assertNotNull("help set loaded", broker);
        for (String id : new String[] {"gui", "setup", "setuphosts", "logon", "log", "requests", "status", "export",
                "export_Import", "customize"}) {
            // Each show-ID action must make that id the broker's current ID, so every id the
            // windows use has to exist in the help set.
            JHelpAction.getShowIDInstance("Help", id).actionPerformed(null);
            assertEquals(id, broker.getCurrentID().id);
        }
        assertTrue(broker.isDisplayed());
        // TOC and Index switch the navigator view rather than the current ID.
        ds.showHelpTopic("TOC");
        assertEquals("TOC", broker.getCurrentView());
        ds.showHelpTopic("Index");
        assertEquals("Index", broker.getCurrentView());
    }

    @Test
    public void hostPortKeepsToFiveDigitsWhereverTyped() throws Exception {
        Setup setup = new Setup(ds);
        // Column 2 of the hosts table is the port. Its editor component is fetched directly so
        // that typing can be simulated on its document.
        javax.swing.JTable hosts = Fixture.find(Fixture.find(setup, SetupHosts.class, null), javax.swing.JTable.class, null);
        javax.swing.JTextField port = (javax.swing.JTextField) hosts.getColumnModel().getColumn(2).getCellEditor()
                .getTableCellEditorComponent(hosts, "39401", false, 0, 2);
        // Inserting two digits before 39401 would make seven digits, so the document refuses the
        // insert and the text stays as it was.
        port.getDocument().insertString(0, "22", null);
        assertEquals("39401", port.getText());
        setup.dispose();
    }

    @Test
    public void logWindowOpensWithNoLogFiles() throws Exception {
        // The real log path is saved here and restored at the end for later tests. logPage is set
        // back to null after each window is closed.
        String logs = ds.logpath;
        ds.logpath = Files.createTempDirectory("nologs").toString();
        ds.actionPerformed(new ActionEvent(ds, 0, "viewLog"));
        Fixture.window(LogViewer.class).dispose();
        ds.logPage = null;
        // A path that does not exist is the second case, after an empty folder.
        ds.logpath = new File(ds.logpath, "missing").getPath();
        ds.actionPerformed(new ActionEvent(ds, 0, "viewLog"));
        Fixture.window(LogViewer.class).dispose();
        ds.logPage = null;
        ds.logpath = logs;
    }

    @Test
    public void generalSetupAppliesAndKeepsTheLoggingLevel() throws Exception {
        Setup setup = new Setup(ds);
        GeneralSetup general = Fixture.find(setup, GeneralSetup.class, null);
        javax.swing.JComboBox<?> level = Fixture.find(general, javax.swing.JComboBox.class, "LogLevel");
        // The selection is made on the event thread, as a user's would be, before Apply is
        // clicked.
        javax.swing.SwingUtilities.invokeAndWait(() -> level.setSelectedItem(java.util.logging.Level.INFO));
        Fixture.click(setup, "Apply");
        // Apply must set the live logger's level and also store the level name under LoggingLevel
        // in the preferences.
        assertEquals(java.util.logging.Level.INFO, ds.log.getLevel());
        assertEquals("INFO", ds.userPreferences.get("LoggingLevel"));
    }

    /** Wait until DataServer.ini holds this value */
    private static void saved(String key, String value) throws Exception {
        File ini = new File(System.getProperty("user.home"), "MAINVIEW/DataServer.ini");
        // The file is reloaded on each poll; a missing or unreadable file counts as not saved yet.
        Fixture.waitFor(key + " saved", () -> {
            Properties saved = new Properties();
            try (FileReader r = new FileReader(ini)) {
                saved.load(r);
            } catch (Exception e) {
                return false;
            }
            return value.equals(saved.getProperty(key));
        });
    }

    @Test
    public void clockAndLookAndFeelChoicesReachThePreferencesFile() throws Exception {
        List<Throwable> thrown = new Vector<Throwable>();
        // Exceptions from any thread, the event thread included, are collected so the final check
        // can show that the clicks and the look-and-feel switch raised none.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        saved("ClockFormat", "local"); // the first start's choice is saved, no save is pending
        JRadioButton utc = Fixture.find(ds, JRadioButton.class, "UTC");
        // doClick on the event thread fires the radio button's action just as a click would.
        SwingUtilities.invokeAndWait(utc::doClick);
        saved("ClockFormat", "UTC");
        // The command carries the look-and-feel class name after landf_, and that class name is
        // the value saved.
        ds.actionPerformed(new ActionEvent(ds, 0, "landf_javax.swing.plaf.nimbus.NimbusLookAndFeel"));
        saved("LookAndFeel", "javax.swing.plaf.nimbus.NimbusLookAndFeel");
        assertEquals("[]", thrown.toString());
    }

    /**
     * A schedule from 22:00 to 6:00 on DAY_OF_WEEK digits 2 to 6, Monday to Friday.
     */
    private static XML existing() {
        XML sch = new XML("schedule");
        sch.setValue("night");
        sch.setAttribute("earliest", "22:00");
        sch.setAttribute("latest", "6:00");
        sch.setAttribute("DAYS", "23456");
        return sch;
    }

    /**
     * A configuration holding schedule night, so a new schedule cannot take that name.
     */
    private static XML config() {
        XML config = new XML("config");
        XML schedules = new XML("schedules");
        schedules.add(existing());
        config.add(schedules);
        return config;
    }

    @Test
    public void scheduleDialogReturnsTheGivenElementUntilSomethingChanges() {
        XML sch = existing();
        // With a null config the name field is read-only and unchecked, so only times and days are
        // edited.
        ScheduleDialog dialog = new ScheduleDialog(ds, sch, null, null);
        assertNull(dialog.check());
        // Nothing has changed yet, so edited() returns the given element itself rather than its
        // clone.
        assertSame(sch, dialog.edited());
        dialog.latest.setText("24:00");
        // Box 0 is Sunday, digit 1, so DAYS becomes 1 followed by the existing 23456.
        dialog.days[0].setSelected(true);
        XML changed = dialog.edited();
        assertTrue(changed != sch);
        assertEquals("night", changed.getValue());
        assertEquals("24:00", changed.getAttribute("latest"));
        assertEquals("123456", changed.getAttribute("DAYS"));
        // The given element keeps 6:00 because edited() works on a clone.
        assertEquals("6:00", sch.getAttribute("latest"));
        for (int d = 0; d < 7; d++) {
            dialog.days[d].setSelected(true);
        }
        // With all seven boxes ticked the DAYS attribute is removed, which stands for every day.
        assertNull("every day", dialog.edited().getAttribute("DAYS"));
    }

    @Test
    public void scheduleDialogChecksTimes() {
        ScheduleDialog dialog = new ScheduleDialog(ds, existing(), null, null);
        // Each value fails the time pattern: 24:01 and 25:00 are past 24:00, 7 has no minutes,
        // 7:60 has minutes over 59, and x:00 has no digit hour.
        for (String bad : new String[] {"24:01", "25:00", "7", "7:60", "x:00"}) {
            dialog.earliest.setText(bad);
            assertEquals(bad, ds.getString("schBadTime"), dialog.check());
        }
        // An empty time is valid and means no limit; edited() then drops the attribute.
        dialog.earliest.setText("");
        assertNull(dialog.check());
        assertNull(dialog.edited().getAttribute("earliest"));
    }

    @Test
    public void newScheduleNeedsAFreshName() {
        // A schedule with no value is new, and with a config given its name is editable and
        // checked.
        ScheduleDialog dialog = new ScheduleDialog(ds, new XML("schedule"), config(), null);
        // An empty name is refused first, and night is refused below as a duplicate.
        assertEquals(ds.getString("schBadName"), dialog.check());
        dialog.name.setText("night");
        assertEquals(ds.getString("schBadName"), dialog.check());
        // The spaces are trimmed both for the duplicate check and in the stored name.
        dialog.name.setText(" day ");
        dialog.earliest.setText("8:00");
        assertNull(dialog.check());
        XML made = dialog.edited();
        assertEquals("day", made.getValue());
        assertEquals("8:00", made.getAttribute("earliest"));
        // A new schedule has no DAYS, so all boxes start ticked and edited() leaves the attribute
        // absent.
        assertNull(made.getAttribute("DAYS"));
    }
}
