/*
 * Checks the queue cap of AyncAppenderImpl at a maximum size of 10 while a worker is held inside
 * the appender. Info is dropped once the queue is past half the cap, the whole backlog is dropped
 * at the cap, and with blocking on, writers wait for space instead.
 */
package ch.qos.logback.core.spi;

import static kd.bos.logging.RecordingAppender.await;
import static kd.bos.logging.RecordingAppender.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.RecordingAppender;

import org.junit.jupiter.api.Test;

class AyncAppenderQueueCapTest {

    @Test
    void infoIsDroppedPastHalfTheCapAndTheBacklogAtTheCapUnlessBlocking() throws Exception {
        // A cap of 10 puts the info cutoff at 5 queued lines.
        System.setProperty("logback.async.maxqueuesize", "10");
        System.setProperty("log.config", RecordingAppender.xml("/log.xml"));
        Log log = LogFactory.getLog("cap");

        // A worker waits in the appender on "first", so what follows stays queued.
        RecordingAppender.gate = new CountDownLatch(1);
        log.info("first");
        await("first");
        // Six warn lines put the queue past half the cap.
        for (int i = 0; i < 6; i++) {
            log.warn("queued " + i);
        }
        // Info arriving with more than half the cap queued is discarded, and log.discard.count
        // records it.
        log.info("info past half");
        assertTrue(System.getProperty("log.discard.count").endsWith(" discard info level logs"));
        // Four more warn lines bring the queue to 10, the cap.
        for (int i = 6; i < 10; i++) {
            log.warn("queued " + i);
        }
        // Reaching the cap discards the ten queued lines, so neither they nor this line reach the
        // appender, and the count reads 10.
        log.warn("at the cap");
        assertTrue(System.getProperty("log.discard.count").endsWith(" discard count: 10"));

        // With blocking on, the ten lines fill the queue again; "blocking 10" then waits until the
        // helper thread opens the gate after 300 ms.
        System.setProperty("logback.async.log.block", "true");
        for (int i = 0; i < 10; i++) {
            log.warn("blocking " + i);
        }
        CountDownLatch gate = RecordingAppender.gate;
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            RecordingAppender.gate = null;
            gate.countDown();
        }).start();
        log.warn("blocking 10");

        await("blocking 10");
        List<String> lines = RecordingAppender.records.stream().map(RecordingAppender.Record::line)
                .filter(l -> l.startsWith("WARN") || l.startsWith("INFO")).collect(Collectors.toList());
        List<String> expected = IntStream.rangeClosed(0, 10).mapToObj(i -> "blocking " + i).collect(Collectors.toList());
        expected.add(0, "first");
        // Each line is cut after its first ':' and a leading number and space are removed, leaving
        // the message; the expected order is "first", then blocking 0 to 10.
        assertEquals(expected, lines.stream().map(l -> l.substring(l.indexOf(':') + 1).replaceFirst("^\\d+ ", ""))
                .collect(Collectors.toList()));
        assertNull(find("queued"));
    }
}
