package com.zaldetra.mainview.dataserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zaldetra.mainview.nvbapi.XML;
import com.zaldetra.mainview.standin.StandInHost;

import org.junit.Test;

/**
 * A host that offers pass phrases: a long one is kept and restored like a password.
 */
public class PassPhraseTest {

    @Test
    public void longPassPhraseIsKept() throws Exception {
        String phrase = "a long pass phrase of forty-one characters";
        StandInHost host = Fixture.startHost("passphrase=y", "user.USER01=" + phrase);
        DataServer ds = Fixture.startDataServer("<hosts/>");
        XML h = new XML("host");
        h.setAttribute("address", "localhost");
        h.setAttribute("port", host.getPort());
        h.setValue("PHRASE");
        // The element goes into the configuration before addHost, so configHost later finds the
        // same element the running host keeps its codes in.
        ds.config.findElement("hosts").add(h);
        ds.addHost(h);
        // Keep is true here; without it no code2 would be written and the wait below would time
        // out after 20 seconds.
        Fixture.logon("USER01", phrase, true);
        Fixture.waitFor("connected", DataServer.hosts.get(0)::isConnected);
        Fixture.waitFor("kept", () -> Fixture.configHost(ds, "PHRASE").getAttribute("code2") != null);
        XML kept = Fixture.configHost(ds, "PHRASE");
        assertEquals(13 * 6, kept.getAttribute("code2").length());
        ServerWrapper copy = new ServerWrapper(ds, "COPY", "localhost", host.getPort(), kept.clone(), null);
        assertEquals(phrase, copy.getPassword());
        assertNotNull(copy.getUserID());
        copy.heartBeatCancel();
        host.close();
    }
}
