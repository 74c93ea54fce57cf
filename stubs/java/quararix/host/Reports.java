/* Stand-in host's report helper: the parameter panel of a report of the host content's "reports" (its "params"),
 * with default values, kept in the session under its client id. */
package quararix.host;

import javax.servlet.http.HttpSession;

import quararix.freequery.report.ReportParameterBO;
import quararix.net.sf.json.JSONObject;
import quararix.param.ParameterPanel;

public class Reports {
	public static ParameterPanel panel(String resId, HttpSession session) {
		ParameterPanel panel = new ParameterPanel();
		JSONObject define = HostContent.get("reports", resId);
		for (String paramId : HostContent.strings(define == null ? null : define.optJSONArray("params")))
			panel.addParameter(new ReportParameterBO(paramId));
		panel.setDefaultValues();
		session.setAttribute(panel.getClientId(), panel);
		return panel;
	}
}
