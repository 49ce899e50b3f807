/*
 * Runs a data server with one live host and one whose address is "simulate", with xml=yes. It
 * checks that the target lists come only from the live host. It then loads the capture written
 * under Logs into a Simulator, which replays the targets and a view. Finally it checks that
 * deleting the simulated host leaves the live one connected.
 */
package com.zaldetra.mainview.dataserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldetra.mainview.nvbapi.Conversation;
import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.ServicePoint;
import com.zaldetra.mainview.nvbapi.Simulator;
import com.zaldetra.mainview.nvbapi.TabularView;
import com.zaldetra.mainview.standin.StandInHost;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/**
 * A simulated host beside a live one, and the capture that xml=yes writes.
 */
public class CaptureSimulateTest {

    @Test
    public void simulatedHostBesideALiveOneAndItsCapture() throws Exception {
        StandInHost host = Fixture.startHost();
        DataServer ds = Fixture.startDataServer("<hosts>" + Fixture.host("MVS1", host)
                + "<host address=\"simulate\" port=\"0\">SIM</host></hosts>", "xml=yes");
        Fixture.logon("USER01", "SECRET", false);
        Fixture.waitFor("both connected", () -> ds.getActiveHostCount() == 2);

        // the targets are the live host's only
        ds.lastHostPoll = 0;
        // Each of the four target entries holds exactly one host, MVS1, so SIM adds no targets.
        for (Vector<HostServer> hosts : ds.getTargets().values()) {
            assertEquals(1, hosts.size());
            assertEquals("MVS1", hosts.get(0).getName());
        }
        assertEquals(4, ds.getTargets().size());

        // the capture replays in the Simulator, once the target lists are written
        File file = new File(Fixture.home, "MAINVIEW/Logs/MVS1.properties");
        // A one-element array lets the lambda keep the previous file length between polls.
        long[] size = {-1};
        Fixture.waitFor("capture written", () -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return false;
            }
            // The left side is read before the assignment, so this is true only when the length is
            // the same after the 500 ms sleep, that is when writing has stopped. The first poll
            // compares against -1 and fails.
            return size[0] == (size[0] = file.length());
        });
        Properties capture = new Properties();
        capture.load(new FileReader(file));
        assertEquals("6.1.0", capture.getProperty("hostLvl"));
        Simulator sim = new Simulator(ds.log, capture);
        sim.connect();
        Conversation conv = sim.conversationFactory();
        Vector<ServicePoint> targets = sim.loadTargets(conv);
        // Both targets are replayed from the capture, and the second is system SYSB.
        assertEquals(2, targets.size());
        assertEquals("SYSB", targets.get(1).system);
        conv.access("*", "*", "*", "PLEXMGR");
        assertEquals("MAINVIEW for z/OS SYSA", new TabularView("tgtgrp", conv, true, null).getValue(1, "DESC"));

        // the simulated host can be deleted
        Vector<String> gone = new Vector<String>();
        gone.add("SIM");
        ds.deleteHost(gone);
        // hosts is static on DataServer, so deleting SIM leaves one entry, and the saved config no
        // longer names the simulate address.
        assertEquals(1, DataServer.hosts.size());
        assertFalse(ds.config.toString().contains("simulate"));
        assertTrue(DataServer.hosts.get(0).isConnected());
        host.close();
    }
}
