/*
 * Turns a logging event into an insertion-ordered map of time, level, logger, thread and message,
 * in that order.
 */
package kd.bos.logging.logback.kafka;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 将日志事件转为发送到 Kafka 的字段
 */
public class LoggerFormat {

	public Map<Object, Object> convert(ILoggingEvent event) {
		Map<Object, Object> map = new LinkedHashMap<>();
		map.put("time", event.getTimeStamp());
		map.put("level", event.getLevel().toString());
		map.put("logger", event.getLoggerName());
		map.put("thread", event.getThreadName());
		map.put("message", event.getFormattedMessage());
		// An event without a throwable gets no stackTrace key at all, rather than a null value.
		if (event.getThrowableProxy() != null) {
			map.put("stackTrace", ThrowableProxyUtil.asString(event.getThrowableProxy()));
		}
		return map;
	}
}
