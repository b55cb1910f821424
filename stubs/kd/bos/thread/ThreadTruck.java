// Stand-in for the platform's per-thread values.
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

public class ThreadTruck {
	private static final ThreadLocal<Map<String, Object>> values = ThreadLocal.withInitial(HashMap::new);

	public static Object get(String key) {
		return values.get().get(key);
	}

	public static void put(String key, Object value) {
		values.get().put(key, value);
	}

	public static void remove(String key) {
		values.get().remove(key);
	}
}
