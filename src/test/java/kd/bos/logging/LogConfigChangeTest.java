/*
 * Checks that changing log.config to new XML text reconfigures logback: once "%level %logger" in
 * the pattern becomes "changed:", a retried probe line shows the new prefix.
 */
package kd.bos.logging;

import static kd.bos.logging.RecordingAppender.find;

import org.junit.jupiter.api.Test;

class LogConfigChangeTest {

    @Test
    void changedLogConfigReconfiguresLogback() throws Exception {
        System.setProperty("log.config", RecordingAppender.xml("/log.xml"));
        Log log = LogFactory.getLog("changed");

        System.setProperty("log.config", RecordingAppender.xml("/log.xml").replace("%level %logger", "changed:"));
        RecordingAppender.eventually(() -> {
            log.info("probe");
            return find("changed: ") != null;
        });
    }
}
