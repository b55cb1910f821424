/*
 * Checks that rules in log.rule.filter.config on logger-name prefixes override the XML level, with
 * the longest prefix winning, and that changed rules are picked up.
 */
package kd.bos.logging.logback.filter;

import static kd.bos.logging.RecordingAppender.await;
import static kd.bos.logging.RecordingAppender.find;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.spi.FilterReply;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.RecordingAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class LogFilterTest {

    @Test
    void theLongestMatchingRuleOverridesTheXmlLevel() throws Exception {
        System.setProperty("log.config", RecordingAppender.xml("/log.xml"));
        // kd.demo.order matches both prefixes and takes DEBUG from the longer one; kd.other gets
        // ERROR, so its warn is denied; plain matches neither and keeps the XML's INFO.
        System.setProperty("log.rule.filter.config", "kd=ERROR\nkd.demo=DEBUG");
        Log demo = LogFactory.getLog("kd.demo.order");
        Log kd = LogFactory.getLog("kd.other");
        Log plain = LogFactory.getLog("plain");

        demo.debug("demo debug");
        kd.warn("kd warn");
        plain.debug("plain debug");
        plain.info("plain info");
        await("plain info");
        assertNotNull(find("demo debug"));
        assertNull(find("kd warn"));
        assertNull(find("plain debug"));

        // Now kd.demo requires ERROR, and kd.other has no rule, so its warn falls back to the XML
        // level and goes out.
        System.setProperty("log.rule.filter.config", "kd.demo=ERROR");
        Logger demoLogger = (Logger) LoggerFactory.getLogger("kd.demo.order");
        // Polls decide directly until the new rule is in effect.
        RecordingAppender.eventually(() -> LogFilter.decide(demoLogger, Level.WARN) == FilterReply.DENY);
        demo.warn("demo warn");
        kd.warn("kd warn again");
        await("kd warn again");
        assertNull(find("demo warn"));
    }
}
