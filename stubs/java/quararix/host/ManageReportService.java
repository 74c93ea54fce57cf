/* Stand-in for the BI server's ManageReportService: a free report of the host content's "reports" (params,
 * resources, images) opens as a report BO with its parameter panel, kept in the session under its client id. */
package quararix.host;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

import quararix.freequery.report.SimpleReportBO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.util.UUIDGenerator;

public class ManageReportService {
	private static HttpSession session() {
		return FreeQueryModule.getInstance().getStateModule().getSession();
	}

	/** Answers [clientId]. */
	public List<String> openAndGetReport(String resId) {
		String clientId = UUIDGenerator.generate();
		session().setAttribute(clientId, new SimpleReportBO(resId, Reports.panel(resId, session())));
		return Collections.singletonList(clientId);
	}

	/** The report's parameters with their default values. */
	public JSONArray getParamsByReportId(String resId) {
		return Reports.values(Reports.panel(resId, session()));
	}

	/** The open report as its one report bean: [{clientId, parameterPanelId, params}]. */
	public JSONArray getSimpleReportBeanList(String clientId) {
		SimpleReportBO report = (SimpleReportBO) session().getAttribute(clientId);
		return new JSONArray().put(new JSONObject().put("clientId", clientId).put("parameterPanelId", report.getParameterPanel().getClientId())
				.put("params", Reports.values(report.getParameterPanel())));
	}
}
