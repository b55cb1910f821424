/*
 * Configures logback from the XML held in the global configuration key log.config, and hands out
 * cached Slf4JLoggerImpl wrappers by logger name. Construction registers the KD pattern
 * converters, applies the configuration, and subscribes to changes of that key so that each change
 * reapplies it through the same path. Applying it resets the shared LoggerContext, parses the XML
 * and adds a SpecialLevelFilter. It then looks up an appender named "stdot" and wires it to the
 * "stdot" and "stdot-only" loggers. That appender is kept in a static field that other code can
 * read.
 */
package kd.bos.logging.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.joran.spi.JoranException;

import com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.LockSupport;

import kd.bos.config.client.ConfigurationFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logging.logback.output.KDLineOfCallerConverter;
import kd.bos.logging.logback.output.KDMessageConverter;
import kd.bos.logging.logback.output.KDMethodOfCallerConverter;
import kd.bos.logging.slf4j.Slf4JLoggerImpl;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogbackFactory extends LogFactory {

	/**
	 * 标识配置文件key的常量 （key与value均为字符串）
	 */
	private static String CONFIG_KEY = "log.config";

	private static final Logger logger = LoggerFactory.getLogger(LogbackFactory.class);

	private static Appender<ILoggingEvent> consoleAppender;

	public LogbackFactory() {
		// The converters must be registered before initConfig, so that patterns built while the
		// configuration is parsed pick up the KD classes for %m, %L, %M and their long forms.
		initPattern();
		initConfig();
		initListener();
	}

	/**
	 * 读取log.config并配置logback，配置未生效时最多重试10次
	 */
	private void initConfig() {
		String config = ConfigurationFactory.getGlobalConfiguration().getProperty(CONFIG_KEY);
		// A missing key stops construction with an Error instead of falling back to logback's
		// default setup.
		if(config == null){
			throw new Error(CONFIG_KEY + " not configured.");
		}

		System.out.println("-----log.config value-----");
		System.out.println(config);

		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

		// Each pass resets the context and parses again, and success is judged by the status list
		// growing, since parsing adds status entries. If the count stays the same, the thread
		// sleeps one second and retries, so there are at most 10 passes and about 10 seconds of
		// waiting. Example: a size of 5 before and 12 after on pass 0 ends the loop at once.
		for (int i = 0; i < 10; i++) {
			int oldStatusListSize = loggerContext.getStatusManager().getCopyOfStatusList().size();

			JoranConfigurator jc = new JoranConfigurator();
			jc.setContext(loggerContext);
			// reset() stops and removes the existing appenders and turbo filters, which is why the
			// SpecialLevelFilter has to be added again after every parse.
			loggerContext.reset();
			try {
				// The filter is added only when doConfigure returns normally; a JoranException
				// skips it for this pass.
				jc.doConfigure(new ByteArrayInputStream(config.getBytes(Charsets.UTF_8)));
				// 添加特殊级别过滤器
				loggerContext.addTurboFilter(new SpecialLevelFilter());
			} catch (JoranException ex) {
				logger.error(ex.getMessage(), ex);

				System.out.println("-----log.config doConfigure error-----");
				ex.printStackTrace();
			}

			int newStatusListSize = loggerContext.getStatusManager().getCopyOfStatusList().size();

			if (oldStatusListSize == newStatusListSize) {
				System.out.println("-----log.config doConfigure,nothing changed-----,fori=" + i
						+ ",statusListSize=" + oldStatusListSize);
				LockSupport.parkNanos(1000 * 1000 * 1000);
			} else {
				System.out.println("-----log.config doConfigure success-----,fori=" + i + ",oldStatusListSize="
						+ oldStatusListSize + ",newStatusListSize=" + newStatusListSize);
				break;
			}
		}

		// This runs once after the loop, whether or not any pass succeeded.
		initConsoleAppender(loggerContext);
	}

	private void initConsoleAppender(LoggerContext loggerContext) {
		List<ch.qos.logback.classic.Logger> loggerList = loggerContext.getLoggerList();
		// consoleAppender stays null when no logger has an "stdot" appender; reset() has stopped the
		// earlier one.
		consoleAppender = null;

		// Takes the first logger, in the context's list order, that holds an appender named
		// "stdot".
		for (ch.qos.logback.classic.Logger tempLogger : loggerList) {
			Appender<ILoggingEvent> tempStdotAppender = tempLogger.getAppender("stdot");
			if (tempStdotAppender != null) {
				consoleAppender = tempStdotAppender;
				break;
			}
		}

		if (consoleAppender != null) {
			// Events logged to "stdot" reach the console appender and, because that logger is
			// additive, its ancestors' appenders too. "stdot-only" is non-additive, so its events
			// go to the console appender alone.
			ch.qos.logback.classic.Logger stdotLogLogbackLogger = (ch.qos.logback.classic.Logger) LoggerFactory
					.getLogger("stdot");
			stdotLogLogbackLogger.addAppender(consoleAppender);
			stdotLogLogbackLogger.setAdditive(true);

			ch.qos.logback.classic.Logger stdotOnlyLogLogbackLogger = (ch.qos.logback.classic.Logger) LoggerFactory
					.getLogger("stdot-only");
			stdotOnlyLogLogbackLogger.addAppender(consoleAppender);
			stdotOnlyLogLogbackLogger.setAdditive(false);
		}
	}

	/**
	 * 监听配置文件log.config变化
	 */
	private void initListener() {
		ConfigurationUtil.observeChange(CONFIG_KEY, new ConfigurationChangeListener() {

			// Any change reruns the whole of initConfig, including the reset, the retry loop and
			// the console appender lookup.
			public void onChange(Object key, Object newValue) {
				logger.info("收到日志配置文件log.config改变事件，修改后的配置为： {}", newValue);
				initConfig();
			}
		});
	}

	/**
	 * 自定义日志参数配置
	 */
	private void initPattern() {
		// defaultConverterMap is logback's static shared map, so these overrides apply to every
		// PatternLayout in the JVM that starts afterwards.
		Map<String, String> map = PatternLayout.defaultConverterMap;
		map.put("L", KDLineOfCallerConverter.class.getName());
		map.put("line", KDLineOfCallerConverter.class.getName());
		map.put("M", KDMethodOfCallerConverter.class.getName());
		map.put("method", KDMethodOfCallerConverter.class.getName());
		map.put("m", KDMessageConverter.class.getName());
		map.put("message", KDMessageConverter.class.getName());
		map.put("msg", KDMessageConverter.class.getName());
	}

	/**
	 * Holds one wrapper per logger name; nothing in this class ever removes an entry.
	 */
	private static final ConcurrentMap<String, Slf4JLoggerImpl> logMap = new ConcurrentHashMap<String, Slf4JLoggerImpl>();

	/**
	 * 按名称缓存日志包装对象
	 */
	@Override
	protected Log _getLog(String name) {
		// The plain get avoids an allocation when the name is already cached. On a race, the
		// thread whose putIfAbsent loses discards its own instance and returns the winner's, so
		// callers asking for the same name always get the same object.
		Slf4JLoggerImpl log = logMap.get(name);
		if (log == null) {
			log = new Slf4JLoggerImpl(name);
			Slf4JLoggerImpl oldLog = logMap.putIfAbsent(name, log);
			if (oldLog != null) {
				return oldLog;
			}
		}
		return log;
	}

	/**
	 * This is null when the last configuration had no "stdot" appender, and it is replaced on
	 * every reconfiguration.
	 */
	public static Appender<ILoggingEvent> getConsoleAppender() {
		return consoleAppender;
	}
}
