// Stand-in for the platform's SetQueue: a FIFO that holds an element at most once.
package kd.bos.util.async;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SetQueue<T> {
	private final Queue<T> queue = new ConcurrentLinkedQueue<>();
	private final Set<T> members = ConcurrentHashMap.newKeySet();

	public boolean putIfAbsent(T t) {
		if (!members.add(t)) {
			return false;
		}
		queue.add(t);
		return true;
	}

	public T poll() {
		T t = queue.poll();
		if (t != null) {
			members.remove(t);
		}
		return t;
	}
}
