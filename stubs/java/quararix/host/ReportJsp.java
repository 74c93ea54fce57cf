/* Stand-in for the BI server's component/report.jsp: the page of the free report open in the session under
 * clientId, loading its scripts through JSLoader.js, its "resources" through ReportServer, and its table. */
package quararix.host;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.freequery.report.SimpleReportBO;
import quararix.net.sf.json.JSONObject;

public class ReportJsp extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String clientId = req.getParameter("clientId");
		SimpleReportBO report = (SimpleReportBO) req.getSession().getAttribute(clientId);
		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<html><head><script type=\"text/javascript\" src=\"../js/freequery/lang/JSLoader.js\"></script>");
		out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/bof_merge.css.jsp\" />");
		JSONObject resources = report.getDefine().optJSONObject("resources");
		for (Iterator<?> names = resources == null ? null : resources.keys(); names != null && names.hasNext();)
			out.println("<link rel=\"stylesheet\" type=\"text/css\" href=\"ReportServer?op=resource&resource=" + names.next() + "&sessionID=" + clientId + "\" />");
		out.println("</head><body>" + ReportServer.table(report, clientId) + "</body></html>");
		out.flush();
	}
}
