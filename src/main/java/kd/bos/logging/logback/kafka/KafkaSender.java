/*
 * Sends each KafkaMessage as a record without a key to its topic, through one KafkaProducer built
 * from the given properties; close closes that producer.
 */
package kd.bos.logging.logback.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaSender<T> implements IKafkaSender<T> {

	private final KafkaProducer<String, T> producer;

	public KafkaSender(Properties props) {
		producer = new KafkaProducer<>(props);
	}

	@Override
	public void send(KafkaMessage<T> msg) {
		producer.send(new ProducerRecord<>(msg.getTopic(), msg.getValue()));
	}

	@Override
	public void close() {
		producer.close();
	}
}
