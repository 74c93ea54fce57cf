/* Stand-in for the BI server's SpreadsheetReportModule: a SPREADSHEET_REPORT of the host content's "reports"
 * (params, settings, sheets, list, rowsPerPage, subResources). Opening one puts its context (clientId,
 * parameterPanelClientId, activeSheetIndex, settings with the given paramsInfo, outputParameters: every report
 * parameter) in the session under its client id, beside its parameter panel. The public methods are the RMI calls. */
package quararix.host;

import javax.servlet.http.HttpSession;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.param.ParameterPanel;
import quararix.util.UUIDGenerator;

public class SpreadsheetReportModule {
	static JSONObject define(String resId) {
		JSONObject define = HostContent.get("reports", resId);
		return define == null ? new JSONObject() : define;
	}

	static JSONObject open(String resId, String clientId, String paramsInfo, HttpSession session) {
		ParameterPanel panel = Reports.panel(resId, session);
		JSONObject settings = define(resId).optJSONObject("settings");
		settings = JSONObject.fromString(settings == null ? "{}" : settings.toString());
		settings.put("paramsInfo", paramsInfo == null ? "" : paramsInfo);
		JSONArray outputParameters = new JSONArray();
		for (String id : panel.getParams().keySet())
			outputParameters.put(new JSONObject().put("id", id));
		JSONObject context = new JSONObject().put("clientId", clientId).put("parameterPanelClientId", panel.getClientId())
				.put("activeSheetIndex", 0).put("settings", settings).put("outputParameters", outputParameters);
		session.setAttribute(clientId, context);
		return context;
	}

	private static HttpSession session() {
		return FreeQueryModule.getInstance().getStateModule().getSession();
	}

	public JSONArray openQueryInPage(String resId, String pageId) {
		return new JSONArray().put(open(resId, UUIDGenerator.generate(), null, session()));
	}

	public JSONArray getSubResources(String resId) {
		JSONArray areas = define(resId).optJSONArray("subResources");
		return areas == null ? new JSONArray() : areas;
	}

	public void closeQuery(String clientId) {
		JSONObject context = (JSONObject) session().getAttribute(clientId);
		if (context != null)
			session().removeAttribute(context.getString("parameterPanelClientId"));
		session().removeAttribute(clientId);
		session().removeAttribute(SpreadsheetReportServlet.attachment(clientId));
	}
}
