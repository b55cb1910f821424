/*
 * Checks that rcinfo thread tags listed in log.special.level.config let debug lines through
 * despite the XML's level. It also checks that a changed config is reread and that a malformed
 * rule is reported as an ERROR line.
 */
package ch.qos.logback.core.spi;

import static kd.bos.logging.RecordingAppender.await;
import static kd.bos.logging.RecordingAppender.find;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.RecordingAppender;
import kd.bos.thread.ThreadTruck;

import org.junit.jupiter.api.Test;

class LogSpecialLevelTest {
    private Log log;

    /**
     * The tags are set only for this one debug call, so each line is judged by its own tags.
     */
    private void debug(Map<String, String> tags, String msg) {
        ThreadTruck.put("rcinfo", tags);
        log.debug(msg);
        ThreadTruck.remove("rcinfo");
    }

    @Test
    void threadTagsForceTheirConfiguredLevel() throws Exception {
        System.setProperty("log.config", RecordingAppender.xml("/log.xml"));
        System.setProperty("log.level.filter.enable", "true");
        // Rules read field.level=values, comma-separated and one per line: user alice or bob, and
        // tenant t1, get debug.
        System.setProperty("log.special.level.config", "user.debug=alice,bob\ntenant.debug=t1");
        log = LogFactory.getLog("special");

        debug(Map.of("user", "alice"), "alice debug");
        // carol is not listed, so her debug line is expected to be dropped.
        debug(Map.of("user", "carol"), "carol debug");
        // Whichever field comes first, the one whose value is listed decides.
        debug(Map.of("user", "carol", "tenant", "t1"), "tenant listed");
        debug(Map.of("user", "alice", "tenant", "t9"), "user listed");
        // Lines from one thread keep their order, so once this info line arrives, the earlier
        // debug lines have been handled.
        log.info("special mark");
        await("special mark");
        assertNotNull(find("alice debug"));
        assertNull(find("carol debug"));
        assertNotNull(find("tenant listed"));
        assertNotNull(find("user listed"));

        System.setProperty("log.special.level.config", "user.debug=carol");
        // The new config may not apply at once, so the test polls until carol gets a level.
        RecordingAppender.eventually(() -> LogSpecialLevel.getLevel(Map.of("user", "carol")) != null);
        debug(Map.of("user", "carol"), "carol debug now");
        await("carol debug now");

        // A rule without a dot is expected to make LogSpecialLevel write an ERROR line under its
        // own name.
        System.setProperty("log.special.level.config", "nodot=alice");
        await("ERROR ch.qos.logback.core.spi.LogSpecialLevel");
    }
}
