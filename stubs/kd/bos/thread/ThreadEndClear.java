// Stand-in for the platform's thread-end cleaner: a daemon thread reports the ids of the live
// threads to each listener once a second.
package kd.bos.thread;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ThreadEndClear {
	private static final List<Consumer<Set<Long>>> listeners = new CopyOnWriteArrayList<>();

	static {
		Thread t = new Thread(() -> {
			while (true) {
				LockSupport.parkNanos(1000L * 1000 * 1000);
				Set<Long> alive = Thread.getAllStackTraces().keySet().stream().map(Thread::getId).collect(Collectors.toSet());
				listeners.forEach(l -> l.accept(alive));
			}
		}, "ThreadEndClear");
		t.setDaemon(true);
		t.start();
	}

	public static void addListener(Consumer<Set<Long>> listener) {
		listeners.add(listener);
	}
}
