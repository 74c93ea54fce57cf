/* Stand-in for the BI server's ipadright.jsp: renders a page of the host content. It builds the PageBO and its
 * parameter panel (values from the "params" request parameter by name, then defaults), fills the request's
 * OfflineResources from the dashlets by portlet type and puts the report BOs in the session. */
package quararix.host;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import quararix.decisionpanel.dashboard.DashboardBO;
import quararix.decisionpanel.portal.IDashlet;
import quararix.decisionpanel.portal.OfflineResources;
import quararix.decisionpanel.portal.PageBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.param.IParameter;
import quararix.param.ParameterPanel;
import quararix.util.UUIDGenerator;

public class IpadRightServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	private static void addDashlet(OfflineResources resources, HttpSession session, String dashletId, String type, String resId) {
		String key = resId;
		if (type.equals("SIMPLE_REPORT") || type.startsWith("Dashboard")) {
			ParameterPanel panel = Reports.panel(resId, session);
			resources.getParameterClientIds().add(panel.getClientId());
			key = UUIDGenerator.generate();
			if (type.equals("SIMPLE_REPORT")) {
				session.setAttribute(key, new SimpleReportBO(resId, panel));
				resources.getSimpleReportClientIds().add(key);
			} else {
				session.setAttribute(key, new DashboardBO(resId, panel));
				resources.getDashboardClientIds().add(key);
			}
		} else if (type.equals("OLAP_REPORT")) {
			resources.getOlapQueryIds().add(resId);
		} else if (type.equals("URL")) {
			resources.getUrlResIds().add(resId);
		} else if (type.equals("FREE_REPORT")) {
			resources.getFreeReportResIds().add(resId);
		} else {
			resources.getNonSystemResIds().add(resId);
			resources.getQueryIDTypeMap().put(resId, type);
		}
		resources.getDashletMap().put(key, dashletId);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		HttpSession session = req.getSession();
		PageBO page = new PageBO(req.getParameter("pageId"));
		OfflineResources resources = (OfflineResources) req.getAttribute("OfflineResources");
		if (resources == null)
			resources = new OfflineResources();
		resources.setPageBO(page);
		ParameterPanel panel = page.getParameterPanel();
		if (panel != null) {
			String params = req.getParameter("params");
			JSONArray values = params == null || params.isEmpty() ? new JSONArray() : JSONArray.fromString(params);
			for (int i = 0; i < values.length(); i++)
				for (IParameter param : panel.getParams().values())
					if (param.getName().equals(values.getJSONObject(i).optString("name")))
						param.setValue(values.getJSONObject(i).optString("value"), values.getJSONObject(i).optString("displayValue"));
			panel.setDefaultValues();
			session.setAttribute(panel.getClientId(), panel);
			resources.getParameterClientIds().add(panel.getClientId());
		}
		for (int i = 0; i < page.getDashletInfo().size(); i++) {
			JSONObject dashlet = page.getDefine().getJSONArray("dashlets").getJSONObject(i);
			addDashlet(resources, session, dashlet.getString("id"), dashlet.getString("portlet"), dashlet.optString("resId", null));
		}
		String timestamp = Long.toString(System.currentTimeMillis());
		req.setAttribute("offline_timestamp", timestamp);
		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<html><head><meta charset='UTF-8'><title>" + req.getAttribute("name") + "</title>");
		String rmis = req.getAttribute("offline_pageId") == null ? "offline_rmis.js" : "offline_rmis_" + req.getAttribute("offline_pageId") + ".js";
		out.println("<script src='offline_resources.js?" + timestamp + "'></script><script src='" + rmis + "?" + timestamp + "'></script>");
		out.println("</head><body>");
		for (IDashlet dashlet : page.getDashletInfo())
			out.println("<div class='dashlet' id='" + dashlet.getId() + "'></div>");
		out.println("</body></html>");
		out.flush();
	}
}
