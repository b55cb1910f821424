/*
 * Checks that getLog fails with an Error reading "log.config not configured." when the log.config
 * property is absent.
 */
package kd.bos.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LogFactoryStartTest {

    @Test
    void withoutLogConfigTheFactoryIsNotBuilt() {
        System.clearProperty("log.config");
        Error e = assertThrows(Error.class, () -> LogFactory.getLog("any"));
        assertEquals("log.config not configured.", e.getMessage());
    }
}
