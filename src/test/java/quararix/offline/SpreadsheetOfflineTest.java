/*
 * Downloads offline packages of spreadsheet reports, by resource id or through page P, and
 * inspects the zip. It checks the sheet HTML under ssreport/htmls/<client>/<index>/, the shared
 * CSS, and the getCurrentParamToPageMap answer recorded in offline_rmis.js. The content caps
 * spreadsheet exports at 2 pages and defines parameterised report R, list reports L and LL,
 * two-sheet report M, and report S with sub-resources.
 */
package quararix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quararix.host.HostTestSupport.get;
import static quararix.host.HostTestSupport.load;
import static quararix.host.HostTestSupport.rmis;
import static quararix.host.HostTestSupport.unzip;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.impl.RMIKey;

/** Spreadsheet reports: by resource id, list paging and its limit, several sheets, sub-reports, in a page, Global.zip. */
public class SpreadsheetOfflineTest {
	/**
	 * Type fragment spliced into both the catalog entries and the report entries.
	 */
	private static final String SS = "'type':'SPREADSHEET_REPORT'";

	@Before
	public void content() throws Exception {
		// A SPREAD_SHEET_REPORT_OFFLINE_MAX_PAGE of 2 is the limit that LL runs into.
		load("{'settings':{'SPREAD_SHEET_REPORT_OFFLINE_MAX_PAGE':'2'},'catalog':[{'id':'R','name':'r'," + SS + "},"
				+ "{'id':'L','name':'l'," + SS + "},{'id':'LL','name':'ll'," + SS + "},{'id':'M','name':'m'," + SS + "},"
				+ "{'id':'S','name':'s'," + SS + "},{'id':'P','name':'p','type':'PAGE'}],"
				+ "'pages':{'P':{'dashlets':[{'id':'d','portlet':'SPREADSHEET_REPORT','resId':'R'}]}},"
				+ "'parameters':{'PARAM.ds.region':{'name':'region','standby':[['N','North'],['S','South']]}},"
				+ "'reports':{'R':{" + SS + ",'params':['PARAM.ds.region']},"
				+ "'L':{" + SS + ",'settings':{'reportType':1},'list':[['a'],['b'],['c']],'rowsPerPage':2},"
				+ "'LL':{" + SS + ",'settings':{'reportType':1},'list':[['a'],['b'],['c'],['d']],'rowsPerPage':1},"
				+ "'M':{" + SS + ",'sheets':['One','Two']},"
				+ "'S':{" + SS + ",'sheets':['Main'],'subResources':[{'type':'WEBURL','resid':'W'},{" + SS + ",'resid':'R'}]}}}");
	}

	private static Map<String, String> download(String query) throws Exception {
		// Ignores the status and unzips the body as it is.
		return unzip(get("/vision/downloadOffline?" + query).body);
	}

	/** The names of the entries matching the pattern, sorted. */
	private static List<String> names(Map<String, String> zip, String pattern) {
		List<String> names = new ArrayList<String>();
		for (String name : zip.keySet())
			if (name.matches(pattern))
				names.add(name);
		Collections.sort(names);
		return names;
	}

	/** The recorded getCurrentParamToPageMap of the client whose sheets are named, in the bucket "default". */
	private static JSONObject paramToPage(Map<String, String> zip, String sheet) {
		String js = zip.get("offline_rmis.js");
		// The object literal runs from the first brace to the statement that sets
		// window.offline_current_rmis, so that marker, with its CRLF, ends the JSON.
		JSONObject map = JSONObject.fromString(js.substring(js.indexOf('{'), js.indexOf(";\r\nwindow.offline_current_rmis")));
		String clientId = sheet.split("/")[2];
		// Entries are keyed by RMIKey text, so the lookup rebuilds the key from module, method and
		// client id.
		String key = new RMIKey("SpreadsheetReportModule", "getCurrentParamToPageMap", clientId).toString();
		return map.getJSONObject("default").getJSONObject(key).getJSONObject("result");
	}

	@Test
	public void reportByResIdRendersEachParameterValueWithItsStyleMovedOut() throws Exception {
		String offlineParams = "{'region':{'type':'list','staticList':[['S','South'],['N','North']]}}".replace('\'', '"');
		// offlineParams lists S before N, so the first sorted folder is expected to hold South.
		Map<String, String> zip = download("resId=R&offlineParams=" + URLEncoder.encode(offlineParams, "UTF-8"));
		assertTrue(zip.get("index.html").contains("resid='R'"));
		List<String> sheets = names(zip, "ssreport/htmls/\\w+/\\d+/sheet_0_0\\.htm");
		assertEquals(2, sheets.size());
		// The offlineParams value reaches the settings' paramsInfo: it is the current value, rendered first.
		assertTrue(zip.get(sheets.get(0)).contains("<td>region</td><td>South</td>"));
		assertTrue(zip.get(sheets.get(1)).contains("<td>region</td><td>North</td>"));
		List<String> css = names(zip, "ssreport/\\w+\\.css");
		assertEquals(1, css.size());
		// The CSS entry name minus its 9-character ssreport/ prefix, linked three levels up from
		// the sheet's folder, with no inline style block left.
		assertTrue(zip.get(sheets.get(1)).contains("<link href='../../../" + css.get(0).substring(9) + "'"));
		assertFalse(zip.get(sheets.get(1)).contains("<style>"));
		JSONObject pages = paramToPage(zip, sheets.get(0));
		int count = 0;
		for (Iterator<?> keys = pages.keys(); keys.hasNext(); count++) {
			String key = (String) keys.next();
			String value = JSONArray.fromString(key).getJSONObject(0).getString("value");
			// Each key is a JSON array whose first object holds the value; S maps to [0,1] and N
			// to [0,2].
			assertEquals(value.equals("S") ? "[0,1]" : "[0,2]", pages.getJSONArray(key).toString());
		}
		assertEquals(2, count);
	}

	@Test
	public void listReportPagesToItsEndMarkerOrToTheLimit() throws Exception {
		Map<String, String> zip = download("resId=L");
		List<String> sheets = names(zip, "ssreport/htmls/\\w+/0/sheet_0_\\d\\.htm");
		assertEquals(2, sheets.size());
		assertTrue(zip.get(sheets.get(0)).contains("<td>a</td></tr><tr><td>b</td>"));
		assertTrue(zip.get(sheets.get(1)).contains("<td>c</td>"));
		// L has 3 rows at 2 a page, which gives two sheets and the page map [2,0].
		assertEquals("[2,0]", paramToPage(zip, sheets.get(0)).getJSONArray("[]").toString());
		zip = download("resId=LL");
		sheets = names(zip, "ssreport/htmls/\\w+/0/sheet_0_\\d\\.htm");
		// LL has 4 rows at 1 a page and meets the limit of 2, so a third entry holds the limit
		// message instead of rows.
		assertEquals(3, sheets.size());
		assertTrue(zip.get(sheets.get(1)).contains("<td>b</td>"));
		assertEquals("The offline package holds at most 2 pages of this report", zip.get(sheets.get(2)));
	}

	@Test
	public void reportOfSeveralSheetsStoresEverySheetAndItsPageCounts() throws Exception {
		Map<String, String> zip = download("resId=M");
		List<String> sheets = names(zip, "ssreport/htmls/\\w+/0/sheet_\\d_0\\.htm");
		assertEquals(2, sheets.size());
		assertTrue(zip.get(sheets.get(1)).contains("<td>Two</td>"));
		// A report of several sheets also gets an index.html in its client folder.
		assertTrue(zip.containsKey(sheets.get(0).replace("sheet_0_0.htm", "index.html")));
		assertEquals("[1,1,0]", paramToPage(zip, sheets.get(0)).getJSONArray("[]").toString());
	}

	@Test
	public void subReportsExportBeforeTheMainReportSkippingWebUrlAreas() throws Exception {
		byte[] body = get("/vision/downloadOffline?resId=S").body;
		Map<String, String> zip = unzip(body);
		assertTrue(zip.containsKey("R.html"));
		assertFalse(zip.containsKey("W.html"));
		// Three first sheets are expected across the clients: two from R, one per region value,
		// and one from S's Main sheet.
		assertEquals(3, names(zip, "ssreport/htmls/\\w+/\\d/sheet_0_0\\.htm").size());
		String main = names(zip, "ssreport/htmls/\\w+/0/sheet_0_0\\.htm").get(0);
		assertTrue(zip.get(main).contains("<td>Main</td>"));
		// ISO-8859-1 maps each byte to one char, so indexOf on the raw zip follows entry order,
		// and R.html must come before the main sheet.
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		assertTrue(raw.indexOf("R.html") < raw.indexOf(main));
	}

	@Test
	public void spreadsheetPortletExportsThroughItsPage() throws Exception {
		Map<String, String> zip = download("pageId=P");
		List<String> sheets = names(zip, "ssreport/htmls/\\w+/\\d+/sheet_0_0\\.htm");
		assertEquals(2, sheets.size());
		assertTrue(zip.get(sheets.get(0)).contains("North"));
		String rmis = rmis(zip.get("offline_rmis.js"));
		// Opening through a page records openQueryInPage with the report id and the page id.
		assertTrue(rmis.contains("methodName=openQueryInPage&params=[\"R\",\"P\"]"));
		assertTrue(paramToPage(zip, sheets.get(0)).toString().contains("South"));
	}

	@Test
	public void spreadsheetGlobalGivesTheSharedResources() throws Exception {
		// The page id spreadsheetGlobal returns the shared package, named Global.zip, instead of a
		// page.
		quararix.host.HostTestSupport.Answer answer = get("/vision/downloadOffline?pageId=spreadsheetGlobal");
		assertTrue(answer.headers.get("Content-Disposition").endsWith("Global.zip"));
		Map<String, String> zip = unzip(answer.body);
		assertTrue(zip.get("js/Offline.js").length() > 0);
		assertTrue(zip.get("offline_resources.js").contains("\"js/quararix/spreadsheetreport/SpreadsheetReport.js\""));
	}
}
