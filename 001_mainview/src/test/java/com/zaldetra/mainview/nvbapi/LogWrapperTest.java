/*
 * Checks that LogWrapper.logWrapperFactory wraps a java.util.logging Logger in a Jdk14LogWrapper
 * whose debug, info, warn and error calls reach the logger at FINE, INFO, WARNING and SEVERE. It
 * also checks that setLevel then filters inside the wrapper. A handler collects the records so
 * their levels, order and attached exception can be compared.
 */
package com.zaldetra.mainview.nvbapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class LogWrapperTest {

    @Test
    public void javaUtilLoggingLevelsMapLikeLog4j() {
        Logger logger = Logger.getAnonymousLogger();
        // This keeps the records away from parent handlers, and level ALL lets FINE pass the
        // logger itself.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        final List<LogRecord> records = new ArrayList<LogRecord>();
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                records.add(r);
            }
            public void flush() {
            }
            public void close() {
            }
        });
        LogWrapper w = LogWrapper.logWrapperFactory(logger);
        assertTrue(w instanceof Jdk14LogWrapper);
        w.debug("d");
        w.info("i");
        w.warn("w");
        w.error("e");
        Exception ex = new Exception("x");
        w.error("ex", ex);
        assertEquals(5, records.size());
        Level[] expected = {Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE, Level.SEVERE};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], records.get(i).getLevel());
        }
        assertSame(ex, records.get(4).getThrown());
        records.clear();
        // WARNING is 900, above FINE at 500 and INFO at 800, so only warn passes the wrapper's
        // cached check.
        w.setLevel(Level.WARNING);
        w.debug("d");
        w.info("i");
        w.warn("w");
        assertEquals(1, records.size());
        assertEquals("w", records.get(0).getMessage());
    }
}
