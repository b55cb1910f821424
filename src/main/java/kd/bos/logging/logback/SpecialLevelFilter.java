/*
 * Turbo filter, added to the logger context after each configuration, that can let an event
 * through before logback checks the logger's level. Two switches, read once from system properties
 * when the class loads, choose the mode. When log.level.filter.enable is true it uses the
 * thread-tag check; otherwise it uses the rule check in LogFilter unless log.rule.filter.disable
 * is true.
 */
package kd.bos.logging.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.spi.LogSpecialLevel;

import java.util.Map;

import kd.bos.logging.logback.filter.LogFilter;
import kd.bos.thread.ThreadTruck;

import org.slf4j.Marker;

/**
 * 特殊级别过滤器
 */
public class SpecialLevelFilter extends TurboFilter {

	/**
	 * 旧版特殊级别过滤开关,默认关闭
	 */
	private final static boolean logLevelFilterEnable = Boolean.getBoolean("log.level.filter.enable");

	/**
	 * 新版的筛选规则,开关默认打开
	 */
	private final static boolean logRuleFilterEnable = !Boolean.getBoolean("log.rule.filter.disable");

	@Override
	public FilterReply decide(Marker marker, Logger logger, Level level, String format, Object[] params,
			Throwable t) {
		if (logLevelFilterEnable) {
			// The "rcinfo" map in the current thread's ThreadTruck carries the requested level,
			// and with no map the event falls through to NEUTRAL. Example: a tag level of DEBUG
			// (10000) and an INFO event (20000) give ACCEPT even if the logger is set to WARN.
			Map<String, String> tag = (Map<String, String>) ThreadTruck.get("rcinfo");
			if (tag != null) {
				// 获取线程标识的日志记录级别
				Level tagLevel = LogSpecialLevel.getLevel(tag);
				// 如果当前日志级别大于等于 tag 标识的级别
				if (tagLevel != null && tagLevel.levelInt <= level.levelInt) {
					return FilterReply.ACCEPT;
				}
			}
		} else if (logRuleFilterEnable) {
			// An exception from LogFilter leaves the event to the normal level check by way of
			// NEUTRAL.
			try {
				return LogFilter.decide(logger, level);
			} catch (Exception e) {
			}
		}
		/*
		 * 其余情况交由后续过滤器决定
		 */
		return FilterReply.NEUTRAL;
	}

}
