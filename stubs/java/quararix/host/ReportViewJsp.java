/* Stand-in for the BI server's QueryView.jsp and Chart.jsp: opens the report queryId of the host content's
 * "reports" as a simple report BO (QueryView.jsp) or a dashboard BO (Chart.jsp) with its parameter panel, kept in
 * the session under a new client id that the page names (clientId="..." or "clientId":"..."). */
package quararix.host;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import quararix.decisionpanel.dashboard.DashboardBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.param.ParameterPanel;
import quararix.util.UUIDGenerator;

public class ReportViewJsp extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final boolean dashboard;

	public ReportViewJsp(boolean dashboard) {
		this.dashboard = dashboard;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String queryId = req.getParameter("queryId");
		HttpSession session = req.getSession();
		ParameterPanel panel = Reports.panel(queryId, session);
		String clientId = UUIDGenerator.generate();
		session.setAttribute(clientId, dashboard ? new DashboardBO(queryId, panel) : new SimpleReportBO(queryId, panel));
		resp.setContentType("text/html;charset=UTF-8");
		resp.getWriter().print(dashboard ? "<script>var chart = {\"clientId\":\"" + clientId + "\"};</script>"
				: "<div class=\"queryView\" clientId=\"" + clientId + "\"></div>");
		resp.getWriter().flush();
	}
}
