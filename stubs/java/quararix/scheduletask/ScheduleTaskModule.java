/* Stand-in for the BI server's schedule task module: knows the server's base URL. */
package quararix.scheduletask;

public class ScheduleTaskModule {
	private static final ScheduleTaskModule instance = new ScheduleTaskModule();

	private String biofficeUrl;

	public static ScheduleTaskModule getInstance() {
		return instance;
	}

	public String getBiofficeUrl() {
		return biofficeUrl;
	}

	public void setBiofficeUrl(String biofficeUrl) {
		this.biofficeUrl = biofficeUrl;
	}
}
