/*
 * Chooses the SlowLogger variant that writes slow-operation messages to the "SlowLogger" log at
 * error, warn, info or debug, based on the system property slowlogger.level. The choice is made in
 * the static initializer, and init() publishes it through SlowLogger.setInstance. A change event
 * for the same key repeats the choice and publishes it again.
 */
package kd.bos.logging.logback;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.slowlog.SlowLogger;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;

public class LogbackSlowLogger extends SlowLogger {
	private static Log log = LogFactory.getLog("SlowLogger");
	private static final String SLOW_LOGER_LEVEL_KEY = "slowlogger.level";

    private static SlowLogger slowLoger;

	public LogbackSlowLogger() {
	}

	protected void log0(String msg) {
		log.error(msg);
	}
	
	/**
	 * Publishes whichever variant the static initializer or the latest change event chose; the
	 * class is initialized before this runs, so slowLoger is already set.
	 */
	public static void init() {
		SlowLogger.setInstance(slowLoger);
	}

	private static void initSlowLogger() {
		// Matching ignores case; an unset property or any unrecognized value, such as "trace",
		// falls back to error.
		String logLevel = System.getProperty(SLOW_LOGER_LEVEL_KEY, "error");
		if ("warn".equalsIgnoreCase(logLevel)) {
			slowLoger = new WarnSlowLogger();
		} else if ("info".equalsIgnoreCase(logLevel)) {
			slowLoger = new InfoSlowLogger();
		} else if ("debug".equalsIgnoreCase(logLevel)) {
			slowLoger = new DebugSlowLogger();
		} else {
			slowLoger = new ErrorSlowLogger();
		}
	}
	
	static {
		initSlowLogger();
		ConfigurationUtil.observeChange(SLOW_LOGER_LEVEL_KEY, new ConfigurationChangeListener() {
			public void onChange(Object key, Object newValue) {
				// The level is read again from the system property, not from newValue.
				initSlowLogger();
				LogbackSlowLogger.init();
			}

		});
	}

	static class ErrorSlowLogger extends SlowLogger {

		protected void log0(String msg) {
			log.error(msg);
		}
	}

	static class WarnSlowLogger extends SlowLogger {

		protected void log0(String msg) {
			log.warn(msg);
		}
	}

	static class DebugSlowLogger extends SlowLogger {

		protected void log0(String msg) {
			log.debug(msg);
		}
	}

	static class InfoSlowLogger extends SlowLogger {

		protected void log0(String msg) {
			log.info(msg);
		}
	}

}
