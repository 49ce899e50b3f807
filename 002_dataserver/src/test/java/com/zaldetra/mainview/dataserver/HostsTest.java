package com.zaldetra.mainview.dataserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetra.mainview.nvbapi.HostServer;
import com.zaldetra.mainview.nvbapi.XML;
import com.zaldetra.mainview.standin.StandInHost;

import java.awt.event.ActionEvent;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Hosts, logon, status and the heartbeat against the stand-in host.
 */
public class HostsTest {

    private static HostServer running(DataServer ds, String name) {
        for (HostServer h : DataServer.hosts) {
            if (h.getName().equals(name)) {
                return h;
            }
        }
        return null;
    }

    @Test
    public void logonStatusHeartbeatAndDelete() throws Exception {
        StandInHost host = Fixture.startHost("user.USER01=PASSWORD");
        int port = host.getPort();
        DataServer ds = Fixture.startDataServer("<hosts>" + Fixture.host("MVS1", host) + "</hosts>");
        // The first dialog shows no message. After the wrong password the next one shows
        // BBWIC011E.
        assertEquals("", Fixture.logon("USER01", "WRONG", false));
        assertTrue(Fixture.logon("USER01", "PASSWORD", true).startsWith("BBWIC011E"));
        HostServer mvs1 = running(ds, "MVS1");
        Fixture.waitFor("connected", mvs1::isConnected);
        // Keep was ticked, so code1 is written to the host's configuration element.
        Fixture.waitFor("password kept", () -> Fixture.configHost(ds, "MVS1").getAttribute("code1") != null);

        // Setup > Hosts: a new name in the name cell, Apply: the same running host, still logged on, is renamed
        ds.actionPerformed(new ActionEvent(ds, 0, "viewSetup"));
        Setup setup = Fixture.window(Setup.class);
        JTable table = Fixture.find(Fixture.find(setup, SetupHosts.class, null), JTable.class, null);
        // Renamed away and back: the same HostServer object stays connected, and its code1 follows
        // the new name.
        for (String name : new String[] {"Stand-in", "MVS1"}) {
            SwingUtilities.invokeAndWait(() -> table.getModel().setValueAt(name, 0, 0));
            Fixture.click(setup, "Apply");
            assertSame(mvs1, running(ds, name));
            assertTrue(mvs1.isConnected());
            assertNotNull(Fixture.configHost(ds, name).getAttribute("code1"));
            assertEquals(name, table.getValueAt(0, 0));
        }

        // a kept password restored from the configuration logs on by itself
        XML kept = Fixture.configHost(ds, "MVS1").clone();
        ServerWrapper copy = new ServerWrapper(ds, "COPY", "localhost", port, kept, null);
        assertEquals("USER01", copy.getUserID());
        assertEquals("PASSWORD", copy.getPassword());
        Fixture.waitFor("kept password logs on", copy::isConnected);
        // two hosts of the same targets both serve each target, also when their targets come from their caches
        java.util.Vector<HostServer> two = new java.util.Vector<HostServer>(java.util.List.of(mvs1, copy));
        // The first build loads each host's targets. The second, checked below, is built while
        // they are already held.
        DataServer.buildTargets(two, ds.log);
        for (java.util.Vector<HostServer> serving : DataServer.buildTargets(two, ds.log).values()) {
            // Every target is served by both hosts, each once.
            assertEquals(2, new java.util.HashSet<HostServer>(serving).size());
        }
        for (java.util.Vector<HostServer> own : copy.serverCacheTargets.values()) {
            // A host's own cache names only itself as server.
            assertEquals(java.util.Set.of((HostServer) copy), new java.util.HashSet<HostServer>(own));
        }
        copy.disconnect();
        copy.heartBeatCancel();

        // Status: Stop and Retry
        StatusViewer status = new StatusViewer(ds);
        status.actionPerformed(new ActionEvent(status, 0, "menuStop"));
        assertFalse(mvs1.isConnected());
        status.actionPerformed(new ActionEvent(status, 0, "menuRetry"));
        Fixture.waitFor("retried", mvs1::isConnected);

        // the heartbeat notices the host gone and reconnects when it is back
        Properties data = new Properties();
        data.load(StandInHost.class.getResourceAsStream("standin.properties"));
        data.setProperty("user.USER01", "PASSWORD");
        host.close();
        Fixture.waitFor("heartbeat notices", () -> !mvs1.isConnected());
        // The same port, so MVS1's configured address reaches it again.
        host = new StandInHost(data, port).start();
        Fixture.waitFor("heartbeat reconnects", mvs1::isConnected);

        // File > Clear passwords, for the running host too: a reconnect writes no codes back
        ds.actionPerformed(new ActionEvent(ds, 0, "fileClear"));
        Fixture.waitFor("passwords cleared", () -> Fixture.configHost(ds, "MVS1").getAttribute("code1") == null);
        status.actionPerformed(new ActionEvent(status, 0, "menuStop"));
        status.actionPerformed(new ActionEvent(status, 0, "menuRetry"));
        Fixture.waitFor("retried", mvs1::isConnected);
        // Gives a reconnect time to write codes back if it were going to.
        Thread.sleep(500);
        synchronized (mvs1) { // its connect has ended
            assertNull(Fixture.configHost(ds, "MVS1").getAttribute("code1"));
        }

        // the host goes away, Retry twice, then Status: Delete asks, then removes the host everywhere
        host.close();
        Fixture.waitFor("heartbeat notices", () -> !mvs1.isConnected());
        // Reconnect timers from the Retries below count from about this time.
        long retried = System.currentTimeMillis();
        status.actionPerformed(new ActionEvent(status, 0, "menuRetry"));
        status.actionPerformed(new ActionEvent(status, 0, "menuRetry"));
        // Delete waits on its confirmation dialog, so it runs on its own thread while answer()
        // replies.
        new Thread(() -> status.actionPerformed(new ActionEvent(status, 0, "menuDelete"))).start();
        Fixture.answer(JOptionPane.YES_OPTION);
        Fixture.waitFor("deleted", () -> running(ds, "MVS1") == null && Fixture.configHost(ds, "MVS1") == null);
        assertFalse(mvs1.isConnected());

        // no reconnect timer of a Retry contacts it any more (they ring every five minutes)
        try (ServerSocket listen = new ServerSocket(port)) {
            // Listens on the old port until five minutes after the Retries plus five seconds. Any
            // timer still alive would connect here in that time.
            listen.setSoTimeout((int) (retried + 5 * 60000L + 5000 - System.currentTimeMillis()));
            listen.accept();
            fail("the deleted host was contacted");
        } catch (SocketTimeoutException e) {
            // not contacted
        }
    }
}
