/*
 * Sends one KafkaMessage; close releases what the sender holds.
 */
package kd.bos.logging.logback.kafka;

public interface IKafkaSender<T> {

	void send(KafkaMessage<T> msg);

	void close();
}
