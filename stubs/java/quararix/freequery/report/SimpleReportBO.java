/* Stand-in for the BI server's simple report BO: a SIMPLE_REPORT of the host content's "reports" (rows,
 * rowsPerPage, countUnknown, params, charts) with its parameter panel. */
package quararix.freequery.report;

import java.util.List;

import quararix.chart.ChartBO;
import quararix.chart.IChartBO;
import quararix.host.HostContent;
import quararix.net.sf.json.JSONObject;
import quararix.param.IParameterPanel;

public class SimpleReportBO {
	public static class Report {
		private final String id;

		Report(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	private final Report report;
	private final JSONObject define;
	private final IParameterPanel parameterPanel;
	private final List<IChartBO> charts;

	public SimpleReportBO(String resId, IParameterPanel parameterPanel) {
		this.report = new Report(resId);
		this.define = HostContent.get("reports", resId);
		this.parameterPanel = parameterPanel;
		this.charts = ChartBO.of(resId, define.optJSONArray("charts"));
	}

	public Report getReport() {
		return report;
	}

	public JSONObject getDefine() {
		return define;
	}

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public int getRowsPerPage() {
		return define.has("rowsPerPage") ? define.getInt("rowsPerPage") : 20;
	}

	public List<IChartBO> getCharts() {
		return charts;
	}
}
