// Stand-in for the platform's limiter helpers: the host sets -Dsystem.boot.finished=true once it has booted.
package kd.bos.util;

public class LimiterUtil {

	public static boolean isSystemBootFinish() {
		return Boolean.getBoolean("system.boot.finished");
	}
}
