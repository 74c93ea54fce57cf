/* Stand-in for the BI server's CompositeService: opens an OLAP report of the host content's "reports" (cube,
 * params, clickable, pageCount, rowsPerPage), renders its table, and sets parameter values on a panel. */
package quararix.host;

import javax.servlet.http.HttpSession;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapQueryService;
import quararix.olap.query.OlapQueryBO;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.param.ParameterPanel;
import quararix.param.ParameterPanelService;

public class CompositeService {
	/** Opens the report's query, kept in the session under its client id, with its parameter panel; answers
	 * [{"result":{clientId, cubeId, parameterPanelId, params}}]. */
	public JSONArray openOlapReport(String resId) {
		HttpSession session = FreeQueryModule.getInstance().getStateModule().getSession();
		OlapQueryBO query = OlapQueryService.getInstance().open(resId);
		ParameterPanel panel = Reports.fill((ParameterPanel) query.getParameterPanel(), resId, session);
		session.setAttribute(query.getClientId(), query);
		JSONObject result = new JSONObject().put("clientId", query.getClientId()).put("cubeId", query.getDefine().optString("cube", ""))
				.put("parameterPanelId", panel.getClientId()).put("params", Reports.values(panel));
		return new JSONArray().put(new JSONObject().put("result", result));
	}

	/** The table of the query's current page: its parameter values and start index; clickable cells carry the
	 * olap-grid-clickable class. */
	public String refreshOlapReportInPage(String clientId, String pageId) {
		OlapQueryBO query = OlapQueryService.getInstance().getOlapQueryBO(clientId);
		StringBuilder html = new StringBuilder("<table class=\"olap-grid\">");
		for (IParameter param : query.getParameterPanel().getParams().values())
			html.append("<tr><th>").append(param.getName()).append("</th><td>").append(param.getDisplayValue()).append("</td></tr>");
		String cell = query.getDefine().optBoolean("clickable") ? "<td class=\"olap-grid-clickable\">" : "<td>";
		return html.append("<tr>").append(cell).append(query.getStartIndex() + 1).append("</td></tr></table>").toString();
	}

	/** Sets the values [{id, value, displayValue}] on the panel's parameters of those ids. */
	public boolean setParamValues(String panelId, JSONArray values) {
		IParameterPanel panel = ParameterPanelService.getInstance().getParameterPanel(panelId);
		for (int i = 0; i < values.length(); i++) {
			JSONObject value = values.getJSONObject(i);
			if (panel.getParameter(value.getString("id")) != null)
				panel.setParameterValue(value.getString("id"), value.getString("value"), value.getString("displayValue"));
		}
		return true;
	}
}
