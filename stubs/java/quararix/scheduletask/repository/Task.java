/* Stand-in for the BI server's schedule task. */
package quararix.scheduletask.repository;

public class Task {
	private final String id;

	public Task(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
