/*
 * Exports page P over HTTP with one report portlet at a time and checks the recorded answers in
 * offline_rmis.js for simple, OLAP, dashboard and free reports. Content is written as
 * single-quoted JSON text. The helpers here build the page, download and unzip the package, and
 * count or extract pieces of the decoded record, and MacroDirectivesTest reuses them.
 */
package quararix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quararix.host.HostTestSupport.get;
import static quararix.host.HostTestSupport.load;
import static quararix.host.HostTestSupport.rmis;
import static quararix.host.HostTestSupport.unzip;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import quararix.host.HostTestSupport.Answer;

/** Report portlets in a page: each exported with the answers its report would give. */
public class ReportPortletsTest {
	/**
	 * A data-source parameter with two standby values and no default.
	 */
	static final String REGION = "'PARAM.ds.region':{'name':'region','standby':[['N','North'],['S','South']]}";

	/** Loads the content, exports page P and gives its files, offline_rmis.js decoded under "rmis". */
	static Map<String, String> export(String content) throws Exception {
		// load empties the offline tables and swaps in this content, so each export sees only its
		// own data.
		load(content);
		Answer answer = get("/vision/downloadOffline?pageId=P");
		assertEquals(200, answer.status);
		Map<String, String> files = unzip(answer.body);
		files.put("rmis", rmis(files.get("offline_rmis.js")));
		return files;
	}

	static String page(String params, String dashlets) {
		return "'catalog':[{'id':'P','name':'p','type':'PAGE'}],'pages':{'P':{'params':[" + params + "],'dashlets':[" + dashlets + "]}}";
	}

	/**
	 * Counts non-overlapping occurrences of part in text. The limit -1 keeps trailing empty
	 * pieces, so a match at the very end still counts: "abab" split on "ab" gives three pieces, so
	 * the count is 2.
	 */
	static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/**
	 * Returns the first capture group of the first match, and fails the test with the regex as its
	 * message when nothing matches.
	 */
	static String group(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex, matcher.find());
		return matcher.group(1);
	}

	@Test
	public void simpleReportsRecordTheirPagesAndCharts() throws Exception {
		String rmis = export("{'settings':{'OFFLINE_MAXPAGE':'3','ECHARTS_THEME':'dark'}," + page("",
				"{'id':'d1','portlet':'SIMPLE_REPORT','resId':'R1'},{'id':'d2','portlet':'SIMPLE_REPORT','resId':'R2'},"
						+ "{'id':'d3','portlet':'SIMPLE_REPORT','resId':'R3','attributes':{'SimpleGrid':'true'}}")
				+ ",'parameters':{" + REGION + "},'reports':{'R1':{'rows':45,'rowsPerPage':10,'params':['PARAM.ds.region'],"
				+ "'charts':[{'id':'c1','define':{'chartex':{'colorThemeId':'warm'},'chartDatas':{'mapIdType':'mapId','mapId':'world'}}}]},"
				+ "'R2':{'rows':10,'rowsPerPage':7,'countUnknown':true},'R3':{'rows':45,'rowsPerPage':20,'charts':[{'id':'c3'}]}}}").get("rmis");
		// Client ids are generated during export, so R1's id is read from its setRowsPerPage call
		// with page size 10.
		String r1 = "getReportDataInPage&params=[\"" + group(rmis, "setRowsPerPage&params=\\[\"(\\w+)\",10\\]") + "\",";
		// 45 rows at 10 a page: pages 0 to 4 once, then per region value the callback's pages, capped at 3
		assertEquals(3, count(rmis, r1 + "2,"));
		// Pages 3 and 4 appear only in the first pass, because the cap of 3 keeps the per-value
		// passes to pages 0 to 2.
		assertEquals(1, count(rmis, r1 + "3,"));
		assertEquals(1, count(rmis, r1 + "4,"));
		assertEquals(0, count(rmis, r1 + "5,"));
		assertTrue(rmis.contains("[\"21\",\"S\"]"));
		// row count unknown: read on while pages are full, up to the short page 1
		String r2 = group(rmis, "setRowsPerPage&params=\\[\"(\\w+)\",7\\]");
		// R2's row count is recorded as Integer.MAX_VALUE because its count is unknown.
		assertTrue(rmis.contains(r2 + "\",0]\":{\"result\":2147483647"));
		// 10 rows at 7 a page: page 0 is full and page 1 holds 3 rows, which ends the reading.
		assertEquals(1, count(rmis, "getReportDataInPage&params=[\"" + r2 + "\",1,"));
		assertEquals(0, count(rmis, "getReportDataInPage&params=[\"" + r2 + "\",2,"));
		// simple grid: its HTML per page, and no chart
		String r3 = "getReportHTML3&params=[\"" + group(rmis, "setRowsPerPage&params=\\[\"(\\w+)\",20\\]") + "\",null,true,";
		// 45 rows at 20 a page gives pages 0 to 2, so page 3 is never requested.
		assertEquals(1, count(rmis, r3 + "2]"));
		assertEquals(0, count(rmis, r3 + "3]"));
		// Only R1's chart data is fetched; R3 is a simple grid, so its chart is skipped.
		assertEquals(1, count(rmis, "getChartData"));
		assertTrue(rmis.contains("getChartTheme&params=[\"dark\"]"));
		assertTrue(rmis.contains("getChartColorsById&params=[\"warm\"]"));
		assertTrue(rmis.contains("getChartMap&params=[\"world\"]"));
	}

	@Test
	public void olapReportOpensRunsItsClickMacrosAndPages() throws Exception {
		Map<String, String> files = export("{" + page("", "{'id':'d1','portlet':'OLAP_REPORT','resId':'O1'}")
				+ ",'parameters':{'APPARAM.year':{'name':'year','cube':'C1','componentDefine':{'hierarchy':{'id':'H.year'}},"
				+ "'standby':[['2023','2023'],['2024','2024']]}},"
				+ "'reports':{'O1':{'cube':'C1','params':['APPARAM.year'],'clickable':true,'pageCount':3,'rowsPerPage':50}},"
				+ "'macros':[{'resId':'O1','scope':'olapTable','event':'onClick','script':'//@quararix.rmi:UrlLinkService.getURLLink(\\'${clientId}\\')'},"
				+ "{'resId':'O1','scope':'olapTable','event':'onInitPopupMenu','script':'//@quararix.gbk_resource:js/popup.js'}]}");
		String rmis = files.get("rmis");
		// The OLAP client id is taken from the refresh call, and it is the value ${clientId} in
		// the click macro must resolve to.
		String clientId = group(rmis, "refreshOlapReportInPage&params=\\[\"(\\w+)\"");
		assertTrue(rmis.contains("openOlapReport&params=[\"O1\"]"));
		assertTrue(rmis.contains("getDimensionByHierId&params=[\"H.year\"]"));
		assertTrue(rmis.contains("getURLLink&params=[\"" + clientId + "\"]"));
		assertTrue(files.get("offline_resources.js").contains("\"js/popup.js\""));
		// per year: pages 1 to 3, then page 4 brings the start index back to 0
		assertEquals(2, count(rmis, "\"Paging.4\""));
		assertEquals(0, count(rmis, "\"Paging.5\""));
	}

	@Test
	public void dashboardRecordsItsFunctionsChartAndParameters() throws Exception {
		String rmis = export("{'settings':{'ECHARTS_THEME':'dark'}," + page("", "{'id':'d1','portlet':'Dashboard','resId':'B1'}")
				+ ",'parameters':{" + REGION + "},'reports':{'B1':{'params':['PARAM.ds.region'],"
				+ "'configInfoEx':'GetParamValue(&quot;region&quot;) / GetParamValue(&quot;year&quot;)',"
				+ "'charts':[{'id':'c1','define':{'chartex':{'theme':'SYSTEM'}}}]}}}").get("rmis");
		assertTrue(rmis.contains("setAndGetDefaultParamValuesWithFuture"));
		// The &quot; entities in configInfoEx are unescaped, and each GetParamValue call is
		// recorded as a separate function.
		assertTrue(rmis.contains("\"GetParamValue(\\\"region\\\")\"]"));
		assertTrue(rmis.contains("\"GetParamValue(\\\"year\\\")\"]"));
		assertTrue(rmis.contains("getChartTheme&params=[\"dark\"]"));
		// once, then once per region value
		assertEquals(3, count(rmis, "getChartOptionsInPage"));
		assertEquals(3, count(rmis, "getChartData"));
		assertTrue(rmis.contains("\"PARAM.ds.region\",\"S\",\"South\"]"));
	}

	@Test
	public void freeReportSavesItsPageResourcesAndTables() throws Exception {
		Map<String, String> files = export("{" + page("{'id':'PARAM.ds.region','public':true}", "{'id':'d1','portlet':'FREE_REPORT','resId':'F1'}")
				+ ",'parameters':{" + REGION + "},'reports':{'F1':{'params':['PARAM.ds.region'],"
				+ "'resources':{'report.css':'td{color:red}'},'images':{'logo':'LOGO'}}}}");
		// The free report's client id is read from its HTML entry name.
		String clientId = group(files.keySet().toString(), "freeReport_(\\w+)\\.html");
		String html = files.get("freeReport_" + clientId + ".html");
		assertTrue(html.contains("<script type=\"text/javascript\" src=\"offline_rmis.js\"></script>"));
		assertFalse(html.contains("../js/freequery/lang/JSLoader.js"));
		// Resource and image URLs carry the client id as sessionID and are stored as entries under
		// the same path, so the HTML links resolve inside the zip.
		String css = "ReportServer/op=resource&resource=report.css&sessionID=" + clientId;
		String logo = "ReportServer/op=image&name=logo&sessionID=" + clientId;
		assertTrue(html.contains(css) && html.contains(logo));
		assertEquals("td{color:red}", files.get(css));
		assertEquals("LOGO", files.get(logo));
		String rmis = files.get("rmis");
		// Fails unless setParamValues was recorded with region among its values.
		group(rmis, "setParamValues&params=\\[\"\\w+\",\\[\\{[^]]*\"id\":\"(PARAM.ds.region)\"");
		// Two parameter-panel sets, one per region value, each leaving its caption in the recorded
		// table HTML.
		assertEquals(2, count(rmis, "complexReportSetParamsByParamPanel"));
		assertTrue(rmis.contains("<td>South<\\/td>") && rmis.contains("<td>North<\\/td>"));
	}
}
