// Stand-in for the platform's slow-operation logger: the platform's code writes through log(msg) to
// the instance that the logging library installs.
package kd.bos.slowlog;

public abstract class SlowLogger {
	private static volatile SlowLogger instance;

	protected abstract void log0(String msg);

	public static void setInstance(SlowLogger slowLogger) {
		instance = slowLogger;
	}

	public static void log(String msg) {
		SlowLogger slowLogger = instance;
		if (slowLogger != null) {
			slowLogger.log0(msg);
		}
	}
}
