package kd.bos.logging.logback.filter;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.spi.FilterReply;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

/**
 * 日志规则过滤器，规则格式: loggerNamePrefix=level，每行一条
 */
public class LogFilter {
	private static final String logrulefilterconfigkey = "log.rule.filter.config";

	/**
	 * Rules are replaced as a whole, so readers never see a half-parsed config.
	 * Nothing is written through LogFactory's Log here: it may still be starting.
	 */
	private static volatile Map<String, Level> rules = parseConfig(System.getProperty(logrulefilterconfigkey));

	static {
		ConfigurationUtil.observeChange(logrulefilterconfigkey, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				rules = parseConfig(System.getProperty(logrulefilterconfigkey));
			}
		});
	}

	/**
	 * The longest prefix of the logger's name that has a rule decides: ACCEPT at or above its
	 * level, DENY below it. Without a matching rule, NEUTRAL.
	 */
	public static FilterReply decide(Logger logger, Level level) {
		String name = logger.getName();
		String prefix = null;
		Level ruleLevel = null;
		for (Map.Entry<String, Level> rule : rules.entrySet()) {
			String rulePrefix = rule.getKey();
			if (name.startsWith(rulePrefix) && (prefix == null || rulePrefix.length() > prefix.length())) {
				prefix = rulePrefix;
				ruleLevel = rule.getValue();
			}
		}
		if (ruleLevel == null) {
			return FilterReply.NEUTRAL;
		}
		return level.isGreaterOrEqual(ruleLevel) ? FilterReply.ACCEPT : FilterReply.DENY;
	}

	private static Map<String, Level> parseConfig(String ruleConfig) {
		Map<String, Level> parsed = new ConcurrentHashMap<>();
		if (ruleConfig == null || ruleConfig.length() == 0) {
			return parsed;
		}
		Properties prop = new Properties();
		try {
			prop.load(new StringReader(ruleConfig));
		} catch (IOException e) {
			// A StringReader does not fail.
		}
		for (String prefix : prop.stringPropertyNames()) {
			// Level.toLevel turns an unknown level name into DEBUG.
			parsed.put(prefix, Level.toLevel(prop.getProperty(prefix).trim()));
		}
		return parsed;
	}
}
