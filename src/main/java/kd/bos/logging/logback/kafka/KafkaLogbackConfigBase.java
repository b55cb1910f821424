/*
 * Holds the topic, sync flag and bootstrap servers that logback sets from the XML, and builds
 * producer settings from them for subclasses.
 */
package kd.bos.logging.logback.kafka;

import ch.qos.logback.core.UnsynchronizedAppenderBase;

import java.util.Properties;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Kafka 日志 appender 的配置，由 logback XML 设置
 */
public abstract class KafkaLogbackConfigBase<E> extends UnsynchronizedAppenderBase<E> {

	protected String topic;

	protected boolean syncSend;

	protected String bootstrapServers;

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setSyncSend(boolean syncSend) {
		this.syncSend = syncSend;
	}

	public void setBootstrapServers(String bootstrapServers) {
		this.bootstrapServers = bootstrapServers;
	}

	/**
	 * Both key and value use the string serializer, so a producer built from these settings takes
	 * String records; if bootstrapServers was never set, put throws NullPointerException, because
	 * Properties rejects null values.
	 */
	protected Properties getProducerProperties() {
		Properties props = new Properties();
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		return props;
	}
}
