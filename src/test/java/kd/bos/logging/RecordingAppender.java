/*
 * Test appender that stores each rendered line in a shared list and gives tests polling helpers.
 * The static gate lets a test hold a worker inside append so that later events stay queued.
 */
package kd.bos.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import kd.bos.context.OperationContext;
import kd.bos.thread.ThreadTruck;

/**
 * Records each line it gets with the appender's name, the thread, and the thread's rcinfo tags and
 * OperationContext. While gate is set, append waits for it after recording.
 */
public class RecordingAppender extends AppenderBase<ILoggingEvent> {
    /**
     * One list for all instances and tests; it is copy-on-write, so tests can read it while worker
     * threads add to it.
     */
    public static final List<Record> records = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that workers see a test's change; append reads it once into a local.
     */
    public static volatile CountDownLatch gate;
    /**
     * append calls it without a null check, so a layout has to be configured.
     */
    private Layout<ILoggingEvent> layout;

    public record Record(String appender, String line, String thread, Object tags, OperationContext oc) {
    }

    public void setLayout(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    @Override
    protected void append(ILoggingEvent event) {
        // The thread name, rcinfo tags and OperationContext are read on the appending thread, so
        // they show what the worker saw rather than the writer.
        records.add(new Record(getName(), layout.doLayout(event), Thread.currentThread().getName(),
                ThreadTruck.get("rcinfo"), OperationContext.get()));
        // Recording comes before waiting, so await finds the line while the worker is still held.
        CountDownLatch g = gate;
        if (g != null) {
            try {
                g.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Reads a classpath resource as UTF-8 text, which the tests pass as log.config content; a
     * missing resource gives a null stream and the read fails.
     */
    public static String xml(String resource) throws IOException {
        try (InputStream in = RecordingAppender.class.getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static Record find(String text) {
        return records.stream().filter(r -> r.line().contains(text)).findFirst().orElse(null);
    }

    /**
     * Polls until some line contains the text, then returns the first such record.
     */
    public static Record await(String text) {
        eventually(() -> find(text) != null);
        return find(text);
    }

    /**
     * Checks every 20 ms for up to 10 seconds, and fails the test with "timed out" if the
     * condition never holds.
     */
    public static void eventually(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
