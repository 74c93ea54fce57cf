/* Stand-in for the BI server's openresource.jsp: opens the resource "resid" of the host content's "reports" under
 * the client id "clientId" (a spreadsheet's context and parameter panel in the session, with the request
 * attribute paramsInfo as its settings' paramsInfo), sets the request attributes resid and resType, and answers
 * the resource's page. */
package quararix.host;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OpenResourceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String resId = req.getParameter("resid");
		String clientId = req.getParameter("clientId");
		req.setAttribute("resid", resId);
		req.setAttribute("resType", SpreadsheetReportModule.define(resId).optString("type", null));
		SpreadsheetReportModule.open(resId, clientId, (String) req.getAttribute("paramsInfo"), req.getSession());
		resp.setContentType("text/html;charset=UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<html><head><meta charset='UTF-8'><script src='offline_resources.js'></script><script src='offline_rmis.js'></script>");
		out.println("</head><body><div class='spreadsheetReport' resid='" + resId + "' clientId='" + clientId + "'></div></body></html>");
		out.flush();
	}
}
