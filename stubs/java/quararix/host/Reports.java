/* Stand-in host's report helper: the parameter panel of a report of the host content's "reports" (its "params"),
 * with default values, kept in the session under its client id. */
package quararix.host;

import javax.servlet.http.HttpSession;

import quararix.freequery.report.ReportParameterBO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.param.ParameterPanel;

public class Reports {
	public static ParameterPanel panel(String resId, HttpSession session) {
		return fill(new ParameterPanel(), resId, session);
	}

	/** Adds the report's "params" to the panel, gives them their defaults and keeps the panel in the session. */
	public static ParameterPanel fill(ParameterPanel panel, String resId, HttpSession session) {
		JSONObject define = HostContent.get("reports", resId);
		for (String paramId : HostContent.strings(define == null ? null : define.optJSONArray("params")))
			panel.addParameter(new ReportParameterBO(paramId));
		panel.setDefaultValues();
		session.setAttribute(panel.getClientId(), panel);
		return panel;
	}

	/** The panel's parameters as [{id, value, displayValue, paramType, componentDefine}]; paramType is OLAP for a
	 * parameter on a cube. */
	public static JSONArray values(IParameterPanel panel) {
		JSONArray values = new JSONArray();
		for (IParameter param : panel.getParams().values()) {
			JSONObject define = HostContent.get("parameters", param.getId());
			values.put(new JSONObject().put("id", param.getId()).put("value", param.getValue()).put("displayValue", param.getDisplayValue())
					.put("paramType", define != null && define.has("cube") ? "OLAP" : "DEFAULT").put("componentDefine", param.getComponentDefine()));
		}
		return values;
	}
}
