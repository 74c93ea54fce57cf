/* Stand-in for the BI server's OLAP query BO: an OLAP_REPORT of the host content's "reports" (params, clickable,
 * pageCount, rowsPerPage, head, tail, charts); directToPage moves the start index, back to 0 past the last page. */
package quararix.olap.query;

import java.util.List;

import quararix.chart.ChartBO;
import quararix.chart.IChartBO;
import quararix.host.HostContent;
import quararix.net.sf.json.JSONObject;
import quararix.param.IParameterPanel;

public class OlapQueryBO {
	private final String clientId;
	private final String resId;
	private final JSONObject define;
	private final IParameterPanel parameterPanel;
	private int startIndex;

	public OlapQueryBO(String clientId, String resId, IParameterPanel parameterPanel) {
		this.clientId = clientId;
		this.resId = resId;
		JSONObject found = resId == null ? null : HostContent.get("reports", resId);
		this.define = found == null ? new JSONObject() : found;
		this.parameterPanel = parameterPanel;
	}

	public String getClientId() {
		return clientId;
	}

	public JSONObject getDefine() {
		return define;
	}

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public boolean isPaging() {
		return define.optInt("pageCount") > 1;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void directToPage(int page) {
		startIndex = page <= define.optInt("pageCount") ? (page - 1) * define.optInt("rowsPerPage") : 0;
	}

	public String getHead() {
		return define.optString("head", null);
	}

	public String getTail() {
		return define.optString("tail", null);
	}

	public List<IChartBO> getCharts() {
		return ChartBO.of(resId, define.optJSONArray("charts"));
	}
}
