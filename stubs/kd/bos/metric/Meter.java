// Stand-in for the platform's metrics meter; the host hands one in.
package kd.bos.metric;

public interface Meter {

	void mark();
}
