/*
 * Pattern converter that prints the caller's line number, or CallerData.NA when no caller frame is
 * found.
 */
package kd.bos.logging.logback.output;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.CallerData;
import ch.qos.logback.classic.spi.ILoggingEvent;

import kd.bos.logging.slf4j.Slf4JLoggerImpl;

/**
 * 输出调用 Log 的代码行号，跳过 Slf4JLoggerImpl
 */
public class KDLineOfCallerConverter extends ClassicConverter {

	@Override
	public String convert(ILoggingEvent event) {
		StackTraceElement caller = callerOf(event);
		return caller == null ? CallerData.NA : Integer.toString(caller.getLineNumber());
	}

	/**
	 * Returns the first caller frame whose class is not Slf4JLoggerImpl. A null caller array, or
	 * one made only of wrapper frames, yields null. KDMethodOfCallerConverter also calls this
	 * method, so both converters report the same frame.
	 */
	static StackTraceElement callerOf(ILoggingEvent event) {
		StackTraceElement[] callerData = event.getCallerData();
		if (callerData != null) {
			for (StackTraceElement element : callerData) {
				if (!Slf4JLoggerImpl.class.getName().equals(element.getClassName())) {
					return element;
				}
			}
		}
		return null;
	}
}
