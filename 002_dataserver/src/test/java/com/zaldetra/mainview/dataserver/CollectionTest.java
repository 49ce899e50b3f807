/*
 * Drives data collection through exit scripts, using requests whose last-recorded lies three
 * intervals back. The setup also has a minrows request, a second exit copied from CsvExit.bsh
 * under id CSV2, a schedule that matches no day, and an exit with only id() and begin(). The test
 * waits for both CSV files, checks their rows, and checks the last-recorded values left in the
 * configuration. It then deletes a request through the Requests window.
 */
package com.zaldetra.mainview.dataserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zaldetra.mainview.nvbapi.XML;
import com.zaldetra.mainview.standin.StandInHost;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.Test;

/**
 * Data collection rules through the example exit (history catch-up, minimum rows, number
 * suffixes, schedules), and the Requests window.
 */
public class CollectionTest {
    /**
     * Fifteen minutes in milliseconds; every time here is aligned to this.
     */
    static final long INTERVAL = 15 * 60000L;

    @Test
    public void monitorRulesAndRequestsWindow() throws Exception {
        StandInHost host = Fixture.startHost();
        long now = System.currentTimeMillis();
        // Subtracts one interval and rounds down to a boundary. For example, now at 10:22 gives
        // 10:07, which rounds down to 10:00.
        long end = (now - INTERVAL) / INTERVAL * INTERVAL; // the last interval the stand-in reports
        // DAYS="" holds no day digit, so schedule NEVER matches no day, while an absent DAYS would
        // mean every day. SYSA's requests start three intervals before end.
        String targets = "<schedules><schedule DAYS=\"\">NEVER</schedule></schedules><targets>"
                + "<target context=\"SYSA\" system=\"SYSA\" server=\"MVSSA\"><product name=\"MVMVS\">"
                + "<view realTimeView=\"N\" name=\"CPUINTV\" description=\"CPU\"><field name=\"CPUBUSY\" description=\"Busy\"><request minrows=\"2\" last-recorded=\""
                + (end - 3 * INTERVAL) + "\">CSV</request></field>"
                + "<field name=\"MIPS\" description=\"MIPS\"><request last-recorded=\""
                + (end - 3 * INTERVAL) + "\">CSV2</request></field>"
                + "<field name=\"IORATE\" description=\"IO\"><request schedule=\"NEVER\">CSV</request></field>"
                + "</view></product></target>"
                // an exit with no record(): its samples are not recorded
                + "<target context=\"SYSB\" system=\"SYSB\" server=\"MVSSB\"><product name=\"MVMVS\">"
                + "<view realTimeView=\"N\" name=\"CPUINTV\" description=\"CPU\"><field name=\"CPUBUSY\" description=\"Busy\"><request last-recorded=\""
                + (end - 3 * INTERVAL) + "\">NOEND</request></field></view></product></target></targets>";
        DataServer ds = Fixture.startDataServer("<hosts>" + Fixture.host("MVS1", host) + "</hosts>" + targets);
        // a second exit, CSV2, writes CPUINTV-csv2.csv
        String csv2 = new String(Files.readAllBytes(new File("Exits/CsvExit.bsh").toPath()))
                .replace("\"CSV\"", "\"CSV2\"").replace("\".csv\"", "\"-csv2.csv\"");
        // The Views folder is created first so the two scripts below can be written into it.
        new File(Fixture.home, "MAINVIEW/Views").mkdir();
        Files.write(new File(Fixture.home, "MAINVIEW/Views/Csv2Exit.bsh").toPath(), csv2.getBytes());
        File tried = new File(Fixture.home, "MAINVIEW/noend.txt");
        // NoEndExit defines only id() and begin(). Each begin() call appends "x\n" to noend.txt,
        // so the file length counts attempts at two bytes each.
        Files.write(new File(Fixture.home, "MAINVIEW/Views/NoEndExit.bsh").toPath(), ("String id() { return \"NOEND\"; }\n"
                + "boolean begin() { java.nio.file.Files.write(new File(\"" + tried.getPath().replace("\\", "/")
                + "\").toPath(), \"x\\n\".getBytes(), new java.nio.file.OpenOption[] {java.nio.file.StandardOpenOption.CREATE,"
                + " java.nio.file.StandardOpenOption.APPEND}); return true; }\n").getBytes());
        // The new scripts are loaded before logon, so collection finds exits CSV2 and NOEND.
        ds.refreshAddOns();
        Fixture.logon("USER01", "SECRET", false);
        // Seven lines are the header plus three samples of two rows each, the intervals from
        // last-recorded up to end.
        Fixture.waitFor("three samples of two rows through each exit", () -> {
            try {
                return Fixture.csv("CPUINTV").size() == 7 && Fixture.csv("CPUINTV-csv2").size() == 7;
            } catch (Exception e) {
                return false;
            }
        });
        List<String> lines = Fixture.csv("CPUINTV");
        List<String> lines2 = Fixture.csv("CPUINTV-csv2");
        // IORATE's schedule excludes every day: its field is not sent
        assertEquals("TIME,J@TARGET,ZOSSYSTEM,SYSPLEX,PRODUCT,MVTABLE,CPUBUSY", lines.get(0));
        assertEquals("TIME,J@TARGET,ZOSSYSTEM,SYSPLEX,PRODUCT,MVTABLE,MIPS", lines2.get(0));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int s = 0; s < 3; s++) {
            // Sample s is stamped at end minus (2 - s) intervals: end-2I, end-I and end.
            String time = f.format(new Date(end - (2 - s) * INTERVAL));
            // minimum rows 2 gives both systems; 1.5K is 1500
            assertEquals(time + ",SYSA,SYSA,PLEX1,MVMVS,CPUINTV,42.5", lines.get(1 + 2 * s));
            assertEquals(time + ",SYSA,SYSA,PLEX1,MVMVS,CPUINTV,17.0", lines.get(2 + 2 * s));
            assertEquals(time + ",SYSA,SYSA,PLEX1,MVMVS,CPUINTV,1500.0", lines2.get(1 + 2 * s));
            assertEquals(time + ",SYSA,SYSA,PLEX1,MVMVS,CPUINTV,640", lines2.get(2 + 2 * s));
        }
        // This follows target 0, then product, then view; its first field's first request is
        // CPUBUSY's CSV request.
        XML view = ds.config.findElement("targets").getElement(0).getElement(0).getElement(0);
        Fixture.waitFor("last-recorded saved",
                () -> String.valueOf(end).equals(view.getElement(0).getElement(0).getAttribute("last-recorded")));
        // Three attempts at two bytes each is six bytes. The extra second of sleep gives any late
        // update of last-recorded time to land before the check.
        Fixture.waitFor("the failing exit tried three samples", () -> tried.exists() && tried.length() >= 3 * 2);
        Thread.sleep(1000);
        XML failing = ds.config.findElement("targets").getElement(1).getElement(0).getElement(0).getElement(0).getElement(0);
        // The request on the exit without record() still holds the starting value, three intervals
        // before end.
        assertEquals(String.valueOf(end - 3 * INTERVAL), failing.getAttribute("last-recorded"));
        // Target SYSB is dropped before the Requests window is opened, so only SYSA's view is
        // listed.
        ds.config.findElement("targets").remove(1);

        // View > Requests: Delete asks, then removes the request
        ReqViewer rv = new ReqViewer(ds);
        // This runs on its own thread because Delete asks for confirmation and would block;
        // Fixture.answer presses OK on that question.
        new Thread(() -> rv.actionPerformed(new ActionEvent(rv, 0, "menuDelete"))).start();
        Fixture.answer(JOptionPane.OK_OPTION);
        // The view started with three fields, so two left means one request's field is gone.
        Fixture.waitFor("deleted", () -> {
            XML v = ds.config.findElement("targets").getElement(0).getElement(0).getElement(0);
            return v.size() == 2;
        });
        // CPUBUSY's request was the only one carrying minrows, so its absence shows which request
        // was deleted.
        assertFalse(ds.config.toString().contains("minrows"));
        host.close();
    }
}
