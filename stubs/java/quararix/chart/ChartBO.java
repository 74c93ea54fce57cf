/* Stand-in for the BI server's chart: a chart definition with the client id it is shown under. */
package quararix.chart;

import java.util.ArrayList;
import java.util.List;

import quararix.chart.define.ChartDefine;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.UUIDGenerator;

public class ChartBO implements IChartBO {
	private final ChartDefine chartDefine;
	private final String clientId = UUIDGenerator.generate();

	public ChartBO(ChartDefine chartDefine) {
		this.chartDefine = chartDefine;
	}

	public ChartDefine getChartDefine() {
		return chartDefine;
	}

	public String getClientId() {
		return clientId;
	}

	/** The charts of a report's "charts" entries, or null when it has none. */
	public static List<IChartBO> of(String resId, JSONArray charts) {
		if (charts == null)
			return null;
		List<IChartBO> list = new ArrayList<IChartBO>();
		for (int i = 0; i < charts.length(); i++) {
			JSONObject chart = charts.getJSONObject(i);
			list.add(new ChartBO(new ChartDefine(resId, chart.getString("id"), chart.optJSONObject("define"))));
		}
		return list;
	}
}
