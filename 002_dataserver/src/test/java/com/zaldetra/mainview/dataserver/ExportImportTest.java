/*
 * Exports a configuration with one schedule and two SYSA requests through the File > Export
 * wizard. It then replaces the targets, changes that schedule, and imports the file twice through
 * File > Import. The first import goes onto SYSA and SYSB with the schedule renamed DAY2, and the
 * second goes onto SYSB only as DAY3. The test checks the exported XML, the result labels, the
 * rejection of a non-export file, and that a request imported onto a new target collects.
 */
package com.zaldetra.mainview.dataserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaldetra.mainview.nvbapi.XML;
import com.zaldetra.mainview.standin.StandInHost;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * File > Export then File > Import, through the wizards as the menu opens them.
 */
public class ExportImportTest {
    /**
     * DAY runs from 8:00 to 17:00. CPUTIME's request uses DAY and carries a last-recorded time,
     * and JOBNAME's request has minrows 3.
     */
    static final String TARGETS = "<schedules><schedule earliest=\"8:00\" latest=\"17:00\">DAY</schedule></schedules>"
            + "<targets><target context=\"SYSA\" system=\"SYSA\" server=\"MVSSA\"><product name=\"MVMVS\">"
            + "<view name=\"JOBS\" description=\"Active jobs\" realTimeView=\"Y\" interval=\"5\"><field name=\"CPUTIME\" description=\"CPU\">"
            + "<request schedule=\"DAY\" last-recorded=\"1700000000000\">CSV</request></field>"
            + "<field name=\"JOBNAME\" description=\"Job\"><request minrows=\"3\">CSV</request></field></view>"
            + "</product></target></targets>";

    /**
     * Fires the menu command on the main window and returns the dialog it opens.
     */
    private static JDialog wizard(String menu) throws Exception {
        DataServer.getDataServer().actionPerformed(new ActionEvent(DataServer.getDataServer(), 0, menu));
        return Fixture.window(JDialog.class);
    }

    /**
     * The file is set on the event thread, as picking it in the chooser would.
     */
    private static void choose(JDialog wiz, File f) throws Exception {
        JFileChooser chooser = Fixture.find(wiz, JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> chooser.setSelectedFile(f));
    }

    /**
     * Joins the texts of whichever result labels exist on the current page, each followed by "|",
     * so one string can be compared; absent labels are skipped.
     */
    private static String labels(JDialog wiz) {
        StringBuffer sb = new StringBuffer();
        for (String name : new String[] {"inst3", "sch", "req", "err"}) {
            JLabel l = Fixture.find(wiz, JLabel.class, name);
            if (l != null) {
                sb.append(l.getText()).append('|');
            }
        }
        return sb.toString();
    }

    @Test
    public void exportThenImportIntoAnotherConfiguration() throws Exception {
        StandInHost host = Fixture.startHost();
        DataServer ds = Fixture.startDataServer("<hosts>" + Fixture.host("MVS1", host) + "</hosts>" + TARGETS);
        Fixture.logon("USER01", "SECRET", false);
        Fixture.waitFor("connected", () -> DataServer.hosts.get(0).isConnected());

        // Export all requests into the file name typed in the chooser
        File out = new File(Fixture.home, "export.xml");
        JDialog wiz = wizard("fileExport");
        Fixture.click(wiz, "Next >");
        JFileChooser chooser = Fixture.find(wiz, JFileChooser.class, null);
        // The chooser is pointed at the home folder and only a name is typed into its text field,
        // so Next must take export.xml there from the typed text.
        SwingUtilities.invokeAndWait(() -> chooser.setCurrentDirectory(Fixture.home));
        SwingUtilities.invokeAndWait(() -> Fixture.find(chooser, JTextField.class, null).setText("export.xml"));
        Fixture.click(wiz, "Next >");
        // Two is the number of requests in TARGETS.
        assertTrue(labels(wiz), labels(wiz).startsWith("2 requests written to export.xml"));
        Fixture.click(wiz, "Finish");
        XML exp = new XML(new FileReader(out));
        assertEquals("export", exp.getTag());
        assertEquals("DAY", exp.findElement("schedules").getElement(0).getValue());
        XML view = exp.findElement("product").findElement("view");
        assertEquals("JOBS", view.getAttribute("name"));
        assertEquals("Y", view.getAttribute("realTimeView"));
        assertEquals("5", view.getAttribute("interval"));
        assertEquals(2, view.size());
        // last-recorded is left out of the export even though CPUTIME's request carried one.
        assertNull(view.getElement(0).getElement(0).getAttribute("last-recorded"));

        // Another configuration: one request on SYSA, and a schedule DAY with other times
        ds.config.remove(ds.config.findElement("targets"));
        // The new targets keep only CPUTIME's request on SYSA, with no schedule.
        ds.config.add(new XML(new StringReader("<targets><target context=\"SYSA\" system=\"SYSA\" server=\"MVSSA\">"
                + "<product name=\"MVMVS\"><view name=\"JOBS\" description=\"Active jobs\" realTimeView=\"Y\" interval=\"5\">"
                + "<field name=\"CPUTIME\" description=\"CPU\"><request>CSV</request></field></view></product></target></targets>")));
        // The existing DAY now ends at 18:00, while the exported DAY ends at 17:00; the import
        // below names the exported one DAY2.
        ds.config.findElement("schedules").getElement(0).setAttribute("latest", "18:00");
        ds.saveConfig();

        // A file that is not an export shows its error on the results page; Back, then the export file
        File bad = new File(Fixture.home, "bad.xml");
        FileWriter w = new FileWriter(bad);
        w.write("<config/>");
        w.close();
        // The file's root element is config rather than export.
        wiz = wizard("fileImport");
        choose(wiz, bad);
        Fixture.click(wiz, "Next >");
        assertTrue(labels(wiz), labels(wiz).contains("bad.xml is not an export file"));
        // Back returns to the file page, so the real export can be chosen in the same wizard.
        Fixture.click(wiz, "< Back");
        choose(wiz, out);
        Fixture.click(wiz, "Next >");
        JTextField rename = Fixture.find(wiz, JTextField.class, "DAY");
        SwingUtilities.invokeAndWait(() -> rename.setText("DAY2"));
        Fixture.click(wiz, "Next >");
        // Checkbox names are context.system.server. SYSB is not configured yet, so ticking it adds
        // a new target, which the later checks find at index 1.
        for (String name : new String[] {"SYSA.SYSA.MVSSA", "SYSB.SYSB.MVSSB"}) {
            JCheckBox target = Fixture.find(wiz, JCheckBox.class, name);
            SwingUtilities.invokeAndWait(() -> target.setSelected(true));
        }
        Fixture.click(wiz, "Next >");
        // One schedule, DAY2, and two requests each on SYSA and SYSB.
        assertEquals("1 schedules imported|4 requests imported|", labels(wiz));
        // Back on the results page, and the file again into SYSB only: that page counts only this import
        Fixture.click(wiz, "< Back");
        choose(wiz, out);
        Fixture.click(wiz, "Next >");
        JTextField again = Fixture.find(wiz, JTextField.class, "DAY");
        SwingUtilities.invokeAndWait(() -> again.setText("DAY3"));
        Fixture.click(wiz, "Next >");
        JCheckBox sysb = Fixture.find(wiz, JCheckBox.class, "SYSB.SYSB.MVSSB");
        SwingUtilities.invokeAndWait(() -> sysb.setSelected(true));
        Fixture.click(wiz, "Next >");
        assertEquals("1 schedules imported|1 requests imported|", labels(wiz));
        Fixture.click(wiz, "Finish");

        XML schedules = ds.config.findElement("schedules");
        // DAY, DAY2 and DAY3: the existing schedule is kept and each import adds its renamed copy.
        assertEquals(3, schedules.size());
        assertEquals("DAY2", schedules.getElement(1).getValue());
        // DAY2 keeps the exported 17:00, not the 18:00 set on DAY.
        assertEquals("17:00", schedules.getElement(1).getAttribute("latest"));
        XML sysa = ds.config.findElement("targets").getElement(0).findElement("product").findElement("view");
        // SYSA's view holds CPUTIME and JOBNAME, and CPUTIME's second request is the imported one
        // on DAY2.
        assertEquals(2, sysa.size());
        assertEquals("DAY2", sysa.getElement(0).getElement(1).getAttribute("schedule"));
        // the real-time view's request collects on the new target
        XML imported = ds.config.findElement("targets").getElement(1);
        assertEquals("SYSB", imported.getAttribute("context"));
        // Because the export carried no last-recorded, one appearing on the new target shows that
        // collection ran there.
        Fixture.waitFor("imported request collects", () -> imported.findElement("product").findElement("view")
                .findElement("field").getElement(0).getAttribute("last-recorded") != null);
        host.close();
    }
}
