/* Stand-in for the BI server's QuararixException: an unchecked error carrying an error code. */
package quararix;

public class QuararixException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public QuararixException(Enum<?> errorCode, Throwable cause) {
		super(errorCode.name(), cause);
	}
}
