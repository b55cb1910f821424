/*
 * Checks that logfactory.className chooses the LogFactory subclass behind getLog; the custom
 * factory returns one fixed Log for every name.
 */
package kd.bos.logging;

import static org.junit.jupiter.api.Assertions.assertSame;

import kd.bos.logging.slf4j.Slf4JLoggerImpl;

import org.junit.jupiter.api.Test;

class LogFactoryClassNameTest {

    public static class CustomFactory extends LogFactory {
        static final Log LOG = new Slf4JLoggerImpl("custom");

        @Override
        protected Log _getLog(String name) {
            return LOG;
        }
    }

    @Test
    void logfactoryClassNameChoosesTheFactory() {
        System.setProperty("logfactory.className", CustomFactory.class.getName());
        assertSame(CustomFactory.LOG, LogFactory.getLog("any"));
    }
}
