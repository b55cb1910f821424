package kd.bos.logging.logback.output;

import ch.qos.logback.classic.pattern.MessageConverter;

/**
 * 输出日志消息
 */
public class KDMessageConverter extends MessageConverter {
}
