// Stand-in for the platform's error code.
package kd.bos.exception;

public class ErrorCode {
	private final String code;

	public ErrorCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
