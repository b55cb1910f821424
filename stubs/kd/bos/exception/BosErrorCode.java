// Stand-in for the platform's error codes: only the one that the library reads.
package kd.bos.exception;

public class BosErrorCode {
	public static final ErrorCode limitOverMaxCount = new ErrorCode("limitOverMaxCount");
}
