/* Stand-in for the BI server's routine interface: the marker of a routine the scheduler runs. */
package quararix.scheduletask.routine;

public interface IRoutine {
}
