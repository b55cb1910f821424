/*
 * Logback appender that turns each event into a map with LoggerFormat, serializes it to JSON and
 * sends it to the configured Kafka topic. With syncSend, append calls the appender's own sender
 * directly; otherwise messages are offered to KafkaBlockingQueue, which is given the sender at
 * start.
 */
package kd.bos.logging.logback.kafka;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import kd.bos.util.JSONUtils;

public class KafkaAppender extends KafkaLogbackConfigBase<ILoggingEvent> {

	protected IKafkaSender<String> kafkaSender;


	@Override
	public void start() {
		super.start();
		// start() must run before append, because kafkaSender is created here from the producer
		// properties.
		Properties props = getProducerProperties();
		if (syncSend) {
			kafkaSender = new KafkaSender<String>(props);
		} else {
			// 异步发送, 使用阻塞队列
			kafkaSender = new KafkaSender<String>(props);
			KafkaBlockingQueue.init(kafkaSender);
		}
	}

	@Override
	public void stop() {
		super.stop();
		// Only the synchronous sender is closed and cleared here; in async mode, the sender handed
		// to KafkaBlockingQueue is left as it is.
		if (syncSend && kafkaSender!=null) {
			kafkaSender.close();
			kafkaSender = null;
		}
		
	}

	private LoggerFormat loggerFormat = new LoggerFormat();

	@Override
	protected void append(ILoggingEvent event) {
		Map<Object, Object> logObject = loggerFormat.convert(event);
		// If JSON serialization throws an IOException, nothing is sent for this event.
		try {
			send(new KafkaMessage<String>(topic, JSONUtils.toString(logObject)));
		} catch (IOException e) {
		}
	}

	private void send(KafkaMessage<String> msg) {
		if (syncSend) {
            kafkaSender.send(msg);
		}else{
			KafkaBlockingQueue.offer(msg);
		}
	}

}
