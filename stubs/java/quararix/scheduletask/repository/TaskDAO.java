/* Stand-in for the BI server's schedule task DAO: the tasks are the host content's "tasks". */
package quararix.scheduletask.repository;

import quararix.host.HostContent;
import quararix.net.sf.json.JSONObject;

public class TaskDAO {
	public Task load(String id) {
		for (JSONObject task : HostContent.list("tasks"))
			if (task.getString("id").equals(id))
				return new Task(id);
		return null;
	}
}
