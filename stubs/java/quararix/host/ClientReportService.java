/* Stand-in for the BI server's ClientReportService: the row count and pages of a simple report open in the session
 * under its client id (a SimpleReportBO of the host content's "reports": rows, rowsPerPage, countUnknown). */
package quararix.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quararix.freequery.report.SimpleReportBO;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;

public class ClientReportService {
	private static SimpleReportBO report(String clientId) {
		return (SimpleReportBO) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
	}

	/** The report's "rows", or Integer.MAX_VALUE where the content leaves the count unknown ("countUnknown"). */
	public int getTotalRowsCountWithFuture(String clientId, int page) {
		SimpleReportBO report = report(clientId);
		return report.getDefine().optBoolean("countUnknown") ? Integer.MAX_VALUE : report.getDefine().optInt("rows");
	}

	/** [rows of the page]: a row is its number, then the current values of the report's parameters. */
	public List<List<List<String>>> getReportDataInPage(String clientId, int page, String pageId) {
		SimpleReportBO report = report(clientId);
		List<List<String>> rows = new ArrayList<List<String>>();
		int end = Math.min(report.getDefine().optInt("rows"), (page + 1) * report.getRowsPerPage());
		for (int i = page * report.getRowsPerPage(); i < end; i++) {
			List<String> row = new ArrayList<String>();
			row.add(Integer.toString(i + 1));
			for (IParameter param : report.getParameterPanel().getParams().values())
				row.add(param.getValue());
			rows.add(row);
		}
		return Collections.singletonList(rows);
	}
}
