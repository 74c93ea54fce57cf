/* Stand-in for the BI server's chart definition: one entry of a report's "charts" in the host content
 * (id, define). */
package quararix.chart.define;

import quararix.net.sf.json.JSONObject;

public class ChartDefine {
	private final String resId;
	private final String id;
	private final JSONObject define;

	public ChartDefine(String resId, String id, JSONObject define) {
		this.resId = resId;
		this.id = id;
		this.define = define;
	}

	public String getResId() {
		return resId;
	}

	public String getId() {
		return id;
	}

	public JSONObject getChartDefineJSONObject() {
		return define;
	}
}
