// Stand-in for the platform's configuration watcher: a daemon thread compares the observed system
// properties with their last value once a second and calls the listeners of each key that changed.
package kd.bos.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.LockSupport;

public class ConfigurationUtil {
	private static final Map<String, List<ConfigurationChangeListener>> listeners = new HashMap<>();
	private static final Map<String, String> values = new HashMap<>();

	static {
		Thread t = new Thread(() -> {
			while (true) {
				LockSupport.parkNanos(1000L * 1000 * 1000);
				notifyChanges();
			}
		}, "ConfigurationUtil-observer");
		t.setDaemon(true);
		t.start();
	}

	public static synchronized void observeChange(String key, ConfigurationChangeListener listener) {
		if (!listeners.containsKey(key)) {
			values.put(key, System.getProperty(key));
		}
		listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(listener);
	}

	private static void notifyChanges() {
		List<Runnable> calls = new ArrayList<>();
		synchronized (ConfigurationUtil.class) {
			listeners.forEach((key, keyListeners) -> {
				String value = System.getProperty(key);
				if (!Objects.equals(value, values.put(key, value))) {
					keyListeners.forEach(l -> calls.add(() -> l.onChange(key, value)));
				}
			});
		}
		// Listeners run outside the lock: they may load classes that observe keys themselves.
		for (Runnable call : calls) {
			try {
				call.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
