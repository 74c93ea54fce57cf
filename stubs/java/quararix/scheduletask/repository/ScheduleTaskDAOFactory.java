/* Stand-in for the BI server's schedule task DAO factory. */
package quararix.scheduletask.repository;

public class ScheduleTaskDAOFactory {
	private static final TaskDAO taskDAO = new TaskDAO();

	public static TaskDAO getTaskDAO() {
		return taskDAO;
	}
}
