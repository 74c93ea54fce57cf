/* Stand-in for the BI server's schedule task error codes. */
package quararix.scheduletask;

public enum ScheduleTaskErrorCode {
	OFFLINE_ERROR
}
