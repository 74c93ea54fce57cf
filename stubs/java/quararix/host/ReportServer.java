/* Stand-in for the BI server's ReportServer: for the free report open in the session under sessionID, op=resource
 * and op=image answer the text of its "resources" or "images" entry of that name, and op=simplewrite__readcontent
 * its table (the current parameter values and its images). */
package quararix.host;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.freequery.report.SimpleReportBO;
import quararix.net.sf.json.JSONObject;
import quararix.param.IParameter;

public class ReportServer extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/** The report's table, its images referred to through ReportServer. */
	static String table(SimpleReportBO report, String clientId) {
		StringBuilder html = new StringBuilder("<table class=\"report\">");
		for (IParameter param : report.getParameterPanel().getParams().values())
			html.append("<tr><th>").append(param.getName()).append("</th><td>").append(param.getDisplayValue()).append("</td></tr>");
		JSONObject images = report.getDefine().optJSONObject("images");
		for (Iterator<?> names = images == null ? null : images.keys(); names != null && names.hasNext();)
			html.append("<tr><td><img src=\"ReportServer?op=image&name=").append(names.next()).append("&sessionID=").append(clientId).append("\"/></td></tr>");
		return html.append("</table>").toString();
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String op = req.getParameter("op");
		String clientId = req.getParameter("sessionID");
		SimpleReportBO report = (SimpleReportBO) req.getSession().getAttribute(clientId);
		resp.setCharacterEncoding("UTF-8");
		if (op.equals("simplewrite__readcontent")) {
			resp.getWriter().print(table(report, clientId));
		} else {
			JSONObject files = report.getDefine().optJSONObject(op.equals("image") ? "images" : "resources");
			resp.getWriter().print(files.getString(req.getParameter(op.equals("image") ? "name" : "resource")));
		}
		resp.getWriter().flush();
	}
}
