/*
 * Checks LogFactory and the helper loggers against the recording log.xml: one Log per name, the
 * caller's method and line in the output, console appender attachment, BizLog at INFO, and
 * SlowLogger's configurable level.
 */
package kd.bos.logging;

import static kd.bos.logging.RecordingAppender.await;
import static kd.bos.logging.RecordingAppender.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.logback.LogbackFactory;
import kd.bos.slowlog.SlowLogger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogFactoryTest {

    @BeforeAll
    static void configure() throws Exception {
        System.setProperty("log.config", RecordingAppender.xml("/log.xml"));
    }

    @Test
    void getLogWritesThroughTheXmlAppendersWithTheCallersLineAndMethod() {
        Log log = LogFactory.getLog(LogFactoryTest.class);
        // A class, its name, and the class with an extra app name all yield the same Log instance.
        assertSame(log, LogFactory.getLog(LogFactoryTest.class.getName()));
        assertSame(log, LogFactory.getLog(LogFactoryTest.class, "app"));

        // The line number is taken on the same source line as the log call, so it must equal the
        // caller line the converters print.
        log.info("hello"); int line = new Throwable().getStackTrace()[0].getLineNumber();
        assertEquals("INFO kd.bos.logging.LogFactoryTest getLogWritesThroughTheXmlAppendersWithTheCallersLineAndMethod:"
                + line + " hello", await("hello").line());
    }

    @Test
    void stdotAppenderIsAttachedToTheConsoleLoggers() {
        // The stdot-only line is expected to reach just stdot; the stdot logger's line reaches
        // stdot and then rec, in that order.
        LogFactory.getLog("stdot-only").info("console only");
        assertEquals("stdot", LogbackFactory.getConsoleAppender().getName());
        LogFactory.getLog("stdot").info("console and root");
        await("console and root");
        assertEquals(List.of("stdot"), appendersOf("console only"));
        assertEquals(List.of("stdot", "rec"), appendersOf("console and root"));
    }

    @Test
    void bizLogWritesInfoLines() {
        BizLog.log("biz plain");
        BizLog.log(new LogTags(), "biz tagged");
        assertTrue(await("biz plain").line().startsWith("INFO kd.bos.logging.BizLog "));
        assertTrue(await("biz tagged").line().startsWith("INFO kd.bos.logging.BizLog "));
    }

    @Test
    void slowLoggerFollowsSlowloggerLevel() {
        SlowLogger.log("slow at error");
        // By default SlowLogger writes at ERROR under the logger name SlowLogger.
        assertTrue(await("slow at error").line().startsWith("ERROR SlowLogger "));

        // slowlogger.level switches it to WARN; the change may apply later, so the probe is
        // retried until it does.
        System.setProperty("slowlogger.level", "warn");
        RecordingAppender.eventually(() -> {
            SlowLogger.log("slow at warn");
            return find("WARN SlowLogger") != null;
        });
    }

    /**
     * Names of the appenders that recorded a line ending with the text, in recording order.
     */
    private static List<String> appendersOf(String text) {
        return RecordingAppender.records.stream().filter(r -> r.line().endsWith(text))
                .map(RecordingAppender.Record::appender).collect(Collectors.toList());
    }
}
