/* Stand-in for the BI server's dashboard BO: a "Dashboard" report of the host content (params, chart,
 * configInfoEx) with its parameter panel and chart. */
package quararix.decisionpanel.dashboard;

import quararix.chart.ChartBO;
import quararix.chart.IChartBO;
import quararix.host.HostContent;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.param.ParameterPanel;

public class DashboardBO {
	private final String id;
	private final JSONObject define;
	private final ParameterPanel parameterPanel;
	private final IChartBO chartBO;

	public DashboardBO(String id, ParameterPanel parameterPanel) {
		this.id = id;
		this.define = HostContent.get("reports", id);
		this.parameterPanel = parameterPanel;
		JSONArray charts = define.optJSONArray("charts");
		this.chartBO = ChartBO.of(id, charts).get(0);
	}

	public String getId() {
		return id;
	}

	public ParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public IChartBO getChartBO() {
		return chartBO;
	}

	public String getConfigInfoEx() {
		return define.optString("configInfoEx", null);
	}
}
