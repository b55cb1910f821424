// Stand-in for the platform's operation context of the current thread.
package kd.bos.context;

public class OperationContext implements Cloneable {
	private static final ThreadLocal<OperationContext> current = new ThreadLocal<>();

	public static OperationContext get() {
		return current.get();
	}

	public static void set(OperationContext oc) {
		current.set(oc);
	}

	public static void remove() {
		current.remove();
	}

	public OperationContext copy() {
		try {
			return (OperationContext) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
