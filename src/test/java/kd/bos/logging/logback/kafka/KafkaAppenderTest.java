/*
 * Uses kafka.xml to check both send paths. The sync appender turns events into JSON fields and
 * sends them through its own sender, closing it on stop; the async appender's messages go through
 * KafkaBlockingQueue's shared sender.
 */
package kd.bos.logging.logback.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.RecordingAppender;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * No broker runs here: each appender's producer is closed and a recording sender takes its place.
 */
class KafkaAppenderTest {

    /**
     * Keeps each sent message in a queue for the test to poll, and records whether close was
     * called.
     */
    static class RecordingSender implements IKafkaSender<String> {
        final BlockingQueue<KafkaMessage<String>> sent = new LinkedBlockingQueue<>();
        volatile boolean closed;

        @Override
        public void send(KafkaMessage<String> msg) {
            sent.add(msg);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    @BeforeAll
    static void configure() throws Exception {
        System.setProperty("log.config", RecordingAppender.xml("/kafka.xml"));
        LogFactory.getLog("kafka");
    }

    /**
     * Looks up the named appender on the logback logger and closes its real sender before the test
     * replaces it.
     */
    private static KafkaAppender appender(String logger, String name) {
        KafkaAppender appender = (KafkaAppender) ((Logger) LoggerFactory.getLogger(logger)).getAppender(name);
        appender.kafkaSender.close();
        return appender;
    }

    /**
     * Waits up to ten seconds for the next message; a timeout gives null, and the getTopic call
     * then fails the test. The value is parsed as JSON into a map with LoggerFormat's keys.
     */
    private static Map<?, ?> sent(RecordingSender sender, String topic) throws Exception {
        KafkaMessage<String> msg = sender.sent.poll(10, TimeUnit.SECONDS);
        assertEquals(topic, msg.getTopic());
        return new ObjectMapper().readValue(msg.getValue(), Map.class);
    }

    @Test
    void syncSendGoesThroughTheAppendersOwnSender() throws Exception {
        KafkaAppender appender = appender("kafka.sync", "kafkaSync");
        RecordingSender sender = new RecordingSender();
        appender.kafkaSender = sender;

        Log log = LogFactory.getLog("kafka.sync");
        log.info("to kafka");
        log.error(new IllegalStateException("boom"));
        Map<?, ?> json = sent(sender, "sync-topic");
        assertEquals("to kafka", json.get("message"));
        assertEquals("INFO", json.get("level"));
        assertEquals("kafka.sync", json.get("logger"));
        assertEquals(Thread.currentThread().getName(), json.get("thread"));
        // The info event carries no throwable, so it has no stackTrace key; the error(Throwable)
        // line that follows does carry one.
        assertNull(json.get("stackTrace"));
        assertTrue(((String) sent(sender, "sync-topic").get("stackTrace")).contains("IllegalStateException: boom"));

        // Stopping the appender closes the sender it holds at that moment.
        appender.stop();
        assertTrue(sender.closed);
    }

    @Test
    void asyncSendGoesThroughTheSharedQueue() throws Exception {
        appender("kafka.async", "kafkaAsync");
        RecordingSender sender = new RecordingSender();
        // Async appenders share one queue and its sender, so the sender is set on
        // KafkaBlockingQueue rather than on the appender.
        KafkaBlockingQueue.init(sender);

        LogFactory.getLog("kafka.async").info("queued for kafka");
        assertEquals("queued for kafka", sent(sender, "async-topic").get("message"));
    }
}
