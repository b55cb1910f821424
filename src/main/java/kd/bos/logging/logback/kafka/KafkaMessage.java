/*
 * Immutable pair of a destination topic and a payload, handed from appenders to a sender.
 */
package kd.bos.logging.logback.kafka;

public class KafkaMessage<T> {

	private final String topic;

	private final T value;

	public KafkaMessage(String topic, T value) {
		this.topic = topic;
		this.value = value;
	}

	public String getTopic() {
		return topic;
	}

	public T getValue() {
		return value;
	}
}
