package com.zaldetra.mainview.nvbapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetra.mainview.VersionNumber;
import com.zaldetra.mainview.standin.StandInHost;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The nvbapi library as a caller uses it, against the stand-in host.
 */
public class LibraryTest {
    static StandInHost host;
    static Properties data = new Properties();

    @BeforeClass
    public static void startHost() throws Exception {
        data.load(StandInHost.class.getResourceAsStream("standin.properties"));
        host = new StandInHost(data, 0).start();
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.close();
    }

    static LiveServer logon(String user, String password, ConversationListener capture) throws Exception {
        LiveServer server = new LiveServer(null, "TEST", "localhost", host.getPort(), user, password, capture);
        server.connect();
        return server;
    }

    static Conversation jobs(LiveServer server) throws Exception {
        Conversation conv = server.conversationFactory();
        conv.access("SYSA", "SYSA", "", "MVMVS");
        return conv;
    }

    @Test
    public void logonIsAcceptedOrRefusedWithTheHostsMessage() throws Exception {
        LiveServer server = logon("USER01", "SECRET", null);
        assertTrue(server.isConnected());
        assertEquals("6.1.0", server.getHostLvl().toString());
        assertEquals("SYSA", server.hostName);
        server.disconnect();
        try {
            logon("USER01", "WRONG", null);
            fail("wrong password accepted");
        } catch (HostErrorMessage e) {
            assertTrue(e.messages[0], e.messages[0].startsWith("BBWIC011E"));
        }
    }

    @Test
    public void newPasswordReplacesTheOldOne() throws Exception {
        new LiveServer(null, "TEST", "localhost", host.getPort(), "OPER02", "OPERPW", "NEWPW", null).connect();
        logon("OPER02", "NEWPW", null).disconnect();
        try {
            logon("OPER02", "OPERPW", null);
            fail("old password accepted");
        } catch (HostErrorMessage e) {
            // refused
        }
    }

    @Test
    public void loadTargetsListsTheActiveTargetsWithTheirContexts() throws Exception {
        LiveServer server = logon("USER01", "SECRET", null);
        Vector<ServicePoint> targets = server.loadTargets(server.conversationFactory());
        assertEquals(2, targets.size());
        ServicePoint a = targets.get(0);
        assertEquals("MVMVS", a.product);
        assertEquals("SYSA", a.system);
        assertEquals("PLEX1", a.sysplex);
        assertEquals(":CTXA:", a.contexts);
        assertEquals("6.1.00", a.version.toString());
        assertTrue(a.match("CTXA"));
        assertTrue(a.match("sys*"));
        assertTrue(a.match("SYSPLEX:PLEX1"));
        assertFalse(a.match("CTXB,SYSB"));
        assertFalse(a.match("SYSABC*"));
        assertTrue(a.match(null));
    }

    @Test
    public void tabularViewReadsAcrossPages() throws Exception {
        Conversation conv = jobs(logon("USER01", "SECRET", null));
        final List<String> gets = new ArrayList<String>();
        conv.addListener(e -> {
            if (e instanceof ConversationRawOutEvent && ((ConversationRawOutEvent) e).getRequest().indexOf("data-get") > 0) {
                gets.add(((ConversationRawOutEvent) e).getRequest().toString());
            }
        });
        TabularView view = new TabularView("JOBS", conv, false, null, (event, v) -> {
            if (event == ViewListener.REFRESHING) {
                v.setRowMax(2);
            }
        });
        assertEquals(5, view.size());
        String[] names = new String[5];
        for (int row = 1; row <= 5; row++) {
            names[row - 1] = view.getValue(row, "JOBNAME");
        }
        assertArrayEquals(new String[] {"PAYROLL", "BACKUP", "CICSPRD", "DB2MSTR", "REPORTS"}, names);
        assertEquals(3, gets.size());
        assertEquals("300.1", view.getValue(2, "CPUTIME"));
    }

    @Test
    public void whereQwhereAndSortSelectAndOrderRows() throws Exception {
        Conversation conv = jobs(logon("USER01", "SECRET", null));
        ViewDefinition def = new ViewDefinition("JOBS");
        def.setSort("CPUTIME", ViewDefinition.SORTDESCENDING);
        def.setQwhere("CPUTIME>10");
        TabularView view = new TabularView(def, conv, false, "STATUS=ACTIVE AND JOBNAME<>PAY*");
        assertEquals(2, view.size());
        assertEquals("CICSPRD", view.getValue(1, "JOBNAME"));
        assertEquals("BACKUP", view.getValue(2, "JOBNAME"));
    }

    @Test
    public void refreshWithAnEmptySubform() throws Exception {
        TabularView base = new TabularView("JOBS", jobs(logon("USER01", "SECRET", null)), false, null);
        ViewDefinition none = new ViewDefinition("JOBS");
        none.setQwhere("CPUTIME>99999");
        assertEquals(0, base.openForm(none, false).size());
        base.refresh();
        assertEquals("PAYROLL", base.getValue(1, "JOBNAME"));
    }

    @Test
    public void processingInstructionWithSingleQuotes() throws Exception {
        XML doc = new XML(new StringReader("<?nvbapi l='8' reqtok=\"0\"?><status/>"));
        assertEquals("8", doc.getProcessingInstructions().get(0).getAttribute("l"));
        assertEquals("0", doc.getProcessingInstructions().get(0).getAttribute("reqtok"));
        assertEquals("status", doc.getTag());
    }

    @Test
    public void detailViewAndHyperlinks() throws Exception {
        LiveServer server = logon("USER01", "SECRET", null);
        DetailView detail = new DetailView("JOBS", jobs(server), false, null);
        assertEquals("PAYROLL", detail.getValue("JOBNAME"));
        assertEquals("JOB00101", detail.getValue("JOBID"));
        assertNull(detail.getField("JOBNAME").hyperlinks);
        TabularView linked = new TabularView("JOBS", jobs(server), false, null, (event, v) -> {
            if (event == ViewListener.VIEWSET) {
                v.setHyperlinks(true);
            }
        });
        assertEquals("JOBDETL", linked.getField("JOBNAME").hyperlinks[0].text);
        server.hostLvl = new VersionNumber("6.0.0");
        try {
            linked.setHyperlinks(true);
            fail("hyperlinks below level 6.0.1");
        } catch (IllegalArgumentException e) {
            // refused by level
        }
    }

    @Test
    public void viewNotFound() throws Exception {
        try {
            new TabularView("NOSUCH", jobs(logon("USER01", "SECRET", null)), false, null);
            fail("view found");
        } catch (ViewNotFoundException e) {
            // expected
        }
    }

    @Test
    public void timeSetMovesTheReportedTimeUntilSetBack() throws Exception {
        LiveConv conv = (LiveConv) jobs(logon("USER01", "SECRET", null));
        conv.viewSet("CPUINTV", false);
        long now = System.currentTimeMillis();
        conv.timeSet(now - 3600000L);
        XML d = conv.dataGet(Conversation.MAPPED, "1", "1");
        long reported = HostServer.HOSTFORMAT.parse(d.getAttribute("local-date") + " " + d.getAttribute("local-time")).getTime();
        assertTrue(reported <= now - 3600000L && reported > now - 3600000L - 15 * 60000L);
        assertEquals(0, (reported / 60000) % 15);
        conv.timeSet("*", "*");
        d = conv.dataGet(Conversation.MAPPED, "1", "1");
        reported = HostServer.HOSTFORMAT.parse(d.getAttribute("local-date") + " " + d.getAttribute("local-time")).getTime();
        assertTrue(Math.abs(reported - System.currentTimeMillis()) < 5000);
    }

    @Test
    public void hostCommandsAreAnswered() throws Exception {
        LiveConv conv = (LiveConv) jobs(logon("USER01", "SECRET", null));
        conv.viewSet("CPUINTV", false);
        assertEquals("F", conv.extractSymbol("NtvlMins"));
        assertEquals(0, conv.extractMessages().length);
        conv.actionExecute("REFRESH");
        conv.actionExecute(1, "SELECT", new String[] {"A", "B"});
        conv.dictionarySet("MYSYM", "value");
        conv.streamSend("STREAM1", "raw <data> & more");
        conv.timeSet("10:30");
        conv.timeSet("10:30", "05MAR2024", "2");
        conv.timeSet("*", "*", "2", "intervals");
        try {
            conv.extractSymbol("NOSUCH");
            fail("unknown symbol");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("8"));
        }
    }

    @Test
    public void viewDefinitionWrittenToAndReadFromAVdfFile() throws Exception {
        ViewDefinition def = new ViewDefinition("JOBS");
        def.nameData = "MYJOBS";
        def.descData = "My jobs";
        def.setProduct("MVMVS");
        def.setWhere("STATUS=ACTIVE");
        def.setQwhere("CPUTIME>10");
        def.setSort("CPUTIME", ViewDefinition.SORTDESCENDING);
        File f = File.createTempFile("myjobs", ".vdf");
        BufferedWriter out = new BufferedWriter(new FileWriter(f));
        def.write(out);
        out.close();
        ViewDefinition back = new ViewDefinition(f);
        assertEquals("MYJOBS", back.getName());
        assertEquals("My jobs", back.descData);
        assertEquals("MVMVS", back.getProduct());
        assertEquals("STATUS=ACTIVE", back.getWhere());
        assertEquals("CPUTIME>10", back.getQwhere());
        assertEquals("CPUTIME", back.getSortField());
        assertEquals(ViewDefinition.SORTDESCENDING, back.getSortType());
        assertTrue(back.isCustom);
        // a base definition names its product through the products bundle
        BufferedWriter base = new BufferedWriter(new FileWriter(f));
        base.write("<base>\n<name> JOBS\n<product> MVS\n</base>\n");
        base.close();
        assertEquals("MVMVS", new ViewDefinition(f).getProduct());
    }

    @Test
    public void logWrappersForEveryLogger() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LogWrapper print = LogWrapper.logWrapperFactory(new PrintStream(bytes, true));
        print.info("not shown");
        print.warn("shown");
        assertFalse(bytes.toString().contains("not shown"));
        assertTrue(bytes.toString().contains("shown"));
        assertTrue(LogWrapper.logWrapperFactory(org.apache.log4j.Logger.getLogger("test")) instanceof Log4jLogWrapper);
        assertTrue(LogWrapper.logWrapperFactory(org.slf4j.LoggerFactory.getLogger("test")) instanceof Slf4jLogWrapper);
        // a logger whose class implements a sub-interface of org.slf4j.Logger, as log4j's binding does
        List<String> logged = new ArrayList<String>();
        Object aware = java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {org.slf4j.spi.LocationAwareLogger.class}, (proxy, method, args) -> {
                    logged.add(method.getName() + " " + args[0]);
                    return null;
                });
        LogWrapper.logWrapperFactory(aware).warn("through the sub-interface");
        assertEquals("[warn through the sub-interface]", logged.toString());
        try {
            LogWrapper.logWrapperFactory("no logger");
            fail("a String is no logger");
        } catch (AssertionError e) {
            // refused
        }
    }

    @Test
    public void versionNumbers() {
        assertEquals("6.1.0", new VersionNumber("MAINVIEW 6.1.0 level").toString());
        assertTrue(new VersionNumber("6.0.1").compareTo(Conversation.HYPERLINKLEVEL) == 0);
        assertTrue(new VersionNumber(6, 0, 0).compareTo(Conversation.HYPERLINKLEVEL) < 0);
        assertTrue(new VersionNumber(5, 9, 9).compareTo(new VersionNumber(6, 0, 0)) < 0);
        // equal versions hash alike, however they were made or changed
        assertEquals(new VersionNumber(6, 1, 0).hashCode(), new VersionNumber("6.1.0").hashCode());
        VersionNumber set = new VersionNumber("6.0.0");
        set.setSub(1);
        assertEquals(Conversation.HYPERLINKLEVEL, set);
        assertEquals(Conversation.HYPERLINKLEVEL.hashCode(), set.hashCode());
        assertEquals(Conversation.HYPERLINKLEVEL.toString(), set.toString());
        try {
            new VersionNumber("1.0");
            fail("1.0 is no n.n.n");
        } catch (IllegalArgumentException e) {
            // refused
        }
    }

    @Test
    public void aRecordedConversationReplaysInTheSimulator() throws Exception {
        StringWriter capture = new StringWriter();
        ConversationWriter writer = new ConversationWriter(capture);
        LiveServer server = logon("USER01", "SECRET", writer);
        writer.captureHostName(server.hostName, server.getCanonicalHostName());
        writer.captureHostLvl(server.getHostLvl());
        // several conversations of the host read at once: each reply is captured whole
        List<Thread> readers = new ArrayList<Thread>();
        List<Throwable> failed = new Vector<Throwable>();
        for (int i = 0; i < 8; i++) {
            readers.add(new Thread(() -> {
                try {
                    Conversation conv = jobs(server);
                    for (int n = 0; n < 10; n++) {
                        new TabularView("JOBS", conv, false, null);
                    }
                } catch (Throwable e) {
                    failed.add(e);
                }
            }));
        }
        TabularView live = new TabularView("JOBS", jobs(server), false, null);
        readers.forEach(Thread::start);
        for (Thread t : readers) {
            t.join();
        }
        assertEquals("[]", failed.toString());
        String cpu = live.getValue(3, "CPUTIME");
        writer.flush();
        Properties recorded = new Properties();
        recorded.load(new StringReader(capture.toString()));
        Simulator sim = new Simulator(System.err, recorded);
        sim.connect();
        assertEquals("6.1.0", sim.getHostLvl().toString());
        Conversation conv = sim.conversationFactory();
        conv.access("SYSA", "SYSA", "", "MVMVS");
        TabularView replayed = new TabularView("JOBS", conv, false, null);
        assertEquals(5, replayed.size());
        assertEquals(cpu, replayed.getValue(3, "CPUTIME"));
        // the stand-in host serves the recording as well
        recorded.setProperty("user.USER01", "SECRET");
        StandInHost again = new StandInHost(recorded, 0).start();
        LiveServer second = new LiveServer(null, "AGAIN", "localhost", again.getPort(), "USER01", "SECRET", null);
        second.connect();
        assertEquals(cpu, new TabularView("JOBS", jobs(second), false, null).getValue(3, "CPUTIME"));
        again.close();
    }
}
