/* Stand-in for the BI server's CommonErrorCode. */
package quararix.util;

public enum CommonErrorCode {
	UNKOWN_ERROR
}
