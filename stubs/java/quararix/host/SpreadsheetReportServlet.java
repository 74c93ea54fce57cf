/* Stand-in for the BI server's ssreportServlet (refreshType=HTML) and its ssreport/htmls/<clientId>/attachment:
 * the servlet renders the report of "resid" for the client "clientId" and keeps the result in the session as the
 * client's attachment, answering an empty body; the attachment page answers that result. A sheet page has a head
 * <style> and a table of the paramsInfo values (request attribute), then, for a list report (settings reportType
 * 1), the rows of "list" on page "pageId" (rowsPerPage a page, default 10), the last page marked
 * "LIST_REPORT_END_PAGE":true. One sheet gives its page; several give a zip of sheet_<i>_<page>.htm and an
 * index.html holding the sheets' page counts. */
package quararix.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public class SpreadsheetReportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	static String attachment(String clientId) {
		return "ssreport/htmls/" + clientId + "/attachment";
	}

	private static String sheet(String name, String table, boolean end) {
		return "<html><head><meta charset='UTF-8'><style><!--\ntd{border:1px solid #ccc}\n--></style>"
				+ "<script>var listReport = {\"LIST_REPORT_END_PAGE\":" + end + "};</script></head><body><table><tr><td>" + name
				+ "</td></tr>" + table + "</table></body></html>";
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String clientId = req.getParameter("clientId");
		JSONObject define = SpreadsheetReportModule.define(req.getParameter("resid"));
		JSONObject context = (JSONObject) req.getSession().getAttribute(clientId);
		boolean listReport = context.getJSONObject("settings").optInt("reportType") == 1;
		StringBuilder table = new StringBuilder();
		String paramsInfo = (String) req.getAttribute("paramsInfo");
		JSONArray params = paramsInfo == null ? new JSONArray() : JSONArray.fromString(paramsInfo);
		for (int i = 0; i < params.length(); i++)
			table.append("<tr><td>" + params.getJSONObject(i).optString("name") + "</td><td>" + params.getJSONObject(i).optString("displayValue") + "</td></tr>");
		int page = 0, pages = 1;
		if (listReport) {
			JSONArray rows = define.optJSONArray("list");
			int count = rows == null ? 0 : rows.length();
			int rowsPerPage = define.has("rowsPerPage") ? define.getInt("rowsPerPage") : 10;
			page = Integer.parseInt(req.getParameter("pageId"));
			pages = Math.max(1, (count + rowsPerPage - 1) / rowsPerPage);
			for (int i = page * rowsPerPage; i < Math.min(count, (page + 1) * rowsPerPage); i++)
				table.append("<tr><td>" + String.join("</td><td>", HostContent.strings(rows.getJSONArray(i))) + "</td></tr>");
		}
		List<String> sheets = HostContent.strings(define.optJSONArray("sheets"));
		if (sheets.isEmpty())
			sheets.add("Sheet1");
		boolean end = page + 1 >= pages;
		byte[] result;
		if (sheets.size() == 1) {
			result = sheet(sheets.get(0), table.toString(), end).getBytes(StandardCharsets.UTF_8);
		} else {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
				StringBuilder counts = new StringBuilder();
				for (int i = 0; i < sheets.size(); i++) {
					zip.putNextEntry(new ZipEntry("sheet_" + i + "_" + page + ".htm"));
					zip.write(sheet(sheets.get(i), table.toString(), end).getBytes(StandardCharsets.UTF_8));
					counts.append(i == 0 ? "" : ", ").append(pages);
				}
				zip.putNextEntry(new ZipEntry("index.html"));
				zip.write(("<html><head><script>\n var sheetPageCounts = [" + counts + "];\n</script></head><body></body></html>").getBytes(StandardCharsets.UTF_8));
			}
			result = zipped.toByteArray();
		}
		req.getSession().setAttribute(attachment(clientId), result);
	}

	/** ssreport/htmls/<clientId>/attachment: the client's last rendered result. */
	public static class Attachment extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			byte[] result = (byte[]) req.getSession().getAttribute("ssreport/htmls" + req.getPathInfo());
			if (result != null)
				resp.getOutputStream().write(result);
		}
	}
}
