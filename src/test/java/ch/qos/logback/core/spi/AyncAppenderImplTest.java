/*
 * Drives AyncAppenderImpl through LogFactory with the recording log.xml. It checks line order and
 * the writer's context on worker threads, length cutting and password filtering, the error
 * limiter, and removal of a finished writer's queue. All tests share the static log created in
 * configure.
 */
package ch.qos.logback.core.spi;

import static kd.bos.logging.RecordingAppender.await;
import static kd.bos.logging.RecordingAppender.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.OperationContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.RecordingAppender;
import kd.bos.logging.RecordingAppender.Record;
import kd.bos.thread.ThreadTruck;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AyncAppenderImplTest {
    private static Log log;
    /**
     * Thrown by limiter on each call; a test sets it to choose between a limit error and some
     * other failure.
     */
    private static RuntimeException limiterFailure;

    /**
     * OperationContext subclass whose name lets a test tell which context a worker saw.
     */
    static class NamedContext extends OperationContext {
        final String name;

        NamedContext(String name) {
            this.name = name;
        }
    }

    @BeforeAll
    static void configure() throws Exception {
        // log.config holds the XML text itself, not a path; it has to be set before the first
        // getLog.
        System.setProperty("log.config", RecordingAppender.xml("/log.xml"));
        log = LogFactory.getLog("async");
    }

    @Test
    void linesReachTheAppendersOnWorkersInOrderWithTheWritersContext() {
        Map<String, String> tags = Map.of("user", "alice");
        // The rcinfo tags and OperationContext are set only around the 50 writes and removed
        // afterwards, so a worker can report them only if they were captured with each event.
        ThreadTruck.put("rcinfo", tags);
        OperationContext.set(new NamedContext("op-1"));
        for (int i = 0; i < 50; i++) {
            log.info("order " + i);
        }
        ThreadTruck.remove("rcinfo");
        OperationContext.remove();

        // Only lines containing " order " are compared. Each must appear once, in write order, on
        // a thread named LogAyncAppender-, with the writer's tags and the op-1 context.
        await("order 49");
        List<Record> written = RecordingAppender.records.stream().filter(r -> r.line().contains(" order "))
                .collect(Collectors.toList());
        assertEquals(IntStream.range(0, 50).mapToObj(i -> "order " + i).collect(Collectors.toList()),
                written.stream().map(r -> r.line().substring(r.line().indexOf("order "))).collect(Collectors.toList()));
        for (Record r : written) {
            assertTrue(r.thread().startsWith("LogAyncAppender-"), r.thread());
            assertEquals(tags, r.tags());
            assertEquals("op-1", ((NamedContext) r.oc()).name);
        }
    }

    @Test
    void longMessagesAreCutAndPasswordsFiltered() {
        // With a maximum length of 10, "0123456789abcdef" is cut to its first ten characters
        // followed by ".......".
        System.setProperty("log.maxlength", "10");
        log.info("0123456789abcdef");
        System.clearProperty("log.maxlength");
        assertTrue(await("0123456789").line().endsWith(" 0123456789......."));

        // With log.filter.pwd on, both lines that mention password are expected to disappear,
        // while "no secret here" still goes out and shows that the two earlier lines were handled.
        System.setProperty("log.filter.pwd", "true");
        log.info("password=secret");
        log.info("my password is secret");
        log.info("no secret here");
        System.clearProperty("log.filter.pwd");
        await("no secret here");
        assertNull(find("password"));
    }

    /**
     * Set as AyncAppenderImpl.limiterMethod, so every limiter check throws whatever limiterFailure
     * currently holds.
     */
    public static void limiter(String code) {
        throw limiterFailure;
    }

    @Test
    void rejectedErrorsAreDroppedOnceBooted() throws Exception {
        AtomicInteger marks = new AtomicInteger();
        AyncAppenderImpl.limiterMethod = AyncAppenderImplTest.class.getMethod("limiter", String.class);
        // Each mark adds to this counter; only the one limited error is expected to mark it.
        AyncAppenderImpl.logAppenderMeter = marks::incrementAndGet;
        System.setProperty(AyncAppenderImpl.LOG_LIMIT_ENABLE, "true");

        limiterFailure = new KDException(BosErrorCode.limitOverMaxCount);
        // Before system.boot.finished is set, a limit error does not drop the line.
        log.error("error before boot");
        System.setProperty("system.boot.finished", "true");
        // After boot, a limit error drops this error line; the warn line that follows is expected
        // to get through.
        log.error("limited error");
        log.warn("warn not limited");
        // A limiter that fails with anything other than the limit error lets the error line
        // through.
        limiterFailure = new IllegalStateException("limiter broken");
        log.error("error despite broken limiter");
        System.clearProperty("system.boot.finished");
        System.clearProperty(AyncAppenderImpl.LOG_LIMIT_ENABLE);

        await("error despite broken limiter");
        assertNotNull(find("error before boot"));
        assertNotNull(find("warn not limited"));
        assertNull(find("limited error"));
        assertEquals(1, marks.get());
        // isLimited stays set after the limited error.
        assertTrue(AyncAppenderImpl.isLimited.get());
    }

    @Test
    void anEndedThreadsQueueIsDrainedThenDropped() throws Exception {
        // Reads the private per-thread queue map, keyed by thread id, by reflection.
        Field field = AyncAppenderImpl.class.getDeclaredField("threadEventsMaps");
        field.setAccessible(true);
        Map<?, ?> queues = (Map<?, ?>) field.get(null);

        CountDownLatch gate = new CountDownLatch(1);
        // The gate holds a worker inside RecordingAppender on the first line, so the other two
        // lines stay queued.
        RecordingAppender.gate = gate;
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 3; i++) {
                log.info("ended " + i);
            }
        });
        writer.start();
        writer.join();
        // A worker waits in the appender on the first line; two are still queued.
        await("ended 0");
        // Even 2.5 seconds after the writer has ended, its queue is expected to stay while it
        // still holds lines.
        Thread.sleep(2500);
        assertTrue(queues.containsKey(writer.getId()));

        // Clearing gate before countDown stops later appends from blocking again, because append
        // reads gate once.
        RecordingAppender.gate = null;
        gate.countDown();
        await("ended 2");
        // Once its lines are drained, the entry for the ended thread is expected to be removed.
        RecordingAppender.eventually(() -> !queues.containsKey(writer.getId()));
    }
}
