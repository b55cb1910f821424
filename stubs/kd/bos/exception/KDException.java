// Stand-in for the platform's exception that carries an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode) {
		super(errorCode.getCode());
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
