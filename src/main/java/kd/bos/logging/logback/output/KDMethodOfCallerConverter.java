/*
 * Pattern converter that prints the method name of the frame KDLineOfCallerConverter picks, or
 * CallerData.NA when there is none.
 */
package kd.bos.logging.logback.output;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.CallerData;
import ch.qos.logback.classic.spi.ILoggingEvent;

/**
 * 输出调用 Log 的方法名，跳过 Slf4JLoggerImpl
 */
public class KDMethodOfCallerConverter extends ClassicConverter {

	@Override
	public String convert(ILoggingEvent event) {
		StackTraceElement caller = KDLineOfCallerConverter.callerOf(event);
		return caller == null ? CallerData.NA : caller.getMethodName();
	}
}
