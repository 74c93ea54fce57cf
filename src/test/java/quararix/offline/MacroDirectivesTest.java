/*
 * Exports page P through ReportPortletsTest.export with onRenderPage macro scripts and checks
 * where each directive ends up. Resource files are copied into the package or listed in
 * offline_resources.js, and rmi calls are recorded with their ${...} and #... placeholders filled.
 * Common macros are fetched once per name, related pages go to pagerelation.json, and added
 * portlets are exported with the page's parameter values.
 */
package quararix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static quararix.offline.ReportPortletsTest.count;
import static quararix.offline.ReportPortletsTest.export;
import static quararix.offline.ReportPortletsTest.page;

import java.util.Map;

import org.junit.Test;

/** Directives in the macro scripts of a page: resources, common macros, recorded calls, added portlets. */
public class MacroDirectivesTest {
	/**
	 * A page parameter whose default is S. The tests expect S to fill ${param.region} and to seed
	 * the portlets added by the macros.
	 */
	static final String PAGE_REGION = "'PARAM.page.region':{'name':'region','standby':[['N','North'],['S','South']],'default':['S','South']}";

	/**
	 * Wraps one script as an onRenderPage macro of resource P. The script sits inside single
	 * quotes, so its own quotes are written as \' and its newlines as \n.
	 */
	static String macros(String script) {
		return "'macros':[{'resId':'P','event':'onRenderPage','script':'" + script + "'}]";
	}

	@Test
	public void directivesAddResourcesAndRecordCalls() throws Exception {
		Map<String, String> files = export("{'currentUser':'u1','users':[{'id':'u1','name':'Ann','defaultDepartment':'sales'}],"
				+ page("{'id':'PARAM.page.region'}", "") + ",'parameters':{" + PAGE_REGION + "},'commonMacros':{'utils':'//@quararix.gbk_resource:js/utils.js'},"
				+ macros("//@quararix.resource:img/a.png\\n//@quararix.static_resource:img/b.png\\n//@quararix.gbk_resource:js/c.js\\n"
						+ "//@quararix.dynamic_resource:js/d.js\\n//@quararix.utility_macro:utils\\n//@quararix.rmi#me:UserService.getMyAccountInfo()\\n"
						+ "//@quararix.rmi:UrlLinkService.getURLLink(\\'${id}/${pageId}/${param.region}\\')\\n"
						+ "//@quararix.rmi:UrlLinkService.getURLLink(\\'#0.name\\', \\'#me.defaultDepartment\\')\\n//@quararix.openOtherPage:\\'P9\\'\\n"
						+ "/*@quararix.offline_script:\\nrmi(\\'UrlLinkService\\', \\'getURLLink\\', [\\'js-\\' + rmi(\\'UserService\\', \\'getMyAccountInfo\\', []).result.id]);\\n"
						+ "rmi(\\'UrlLinkService\\', \\'getURLLink\\', [\\'${param.region}|${pageId}\\']);\\n*/\\n"
						+ "use(\\'utils\\'); use(\\'more\\'); use(\\'utils\\');") + "}");
		assertTrue(files.containsKey("img/a.png") && files.containsKey("img/b.png"));
		String resources = files.get("offline_resources.js");
		assertTrue(resources.contains("\"js/c.js\"") && resources.contains("\"js/d.js\"") && resources.contains("\"js/utils.js\""));
		String rmis = files.get("rmis");
		// ${id} and ${pageId} both resolve to P here, and ${param.region} resolves to the default
		// S, which gives P/P/S.
		assertTrue(rmis.contains("getURLLink&params=[\"P/P/S\"]"));
		// #0.name reads the result of the first recorded call and #me.defaultDepartment reads the
		// result tagged me, so user u1 yields Ann and sales.
		assertTrue(rmis.contains("getURLLink&params=[\"Ann\",\"sales\"]"));
		// Inside the offline_script block the nested rmi call is answered first, so u1's account
		// id produces js-u1.
		assertTrue(rmis.contains("getURLLink&params=[\"js-u1\"]"));
		assertTrue(rmis.contains("getURLLink&params=[\"S|P\"]"));
		// utils is named by the utility_macro directive and twice by use(), yet findCommonModule
		// must be recorded only once for it.
		assertEquals(1, count(rmis, "findCommonModule&params=[\"P\",\"utils\""));
		assertEquals(1, count(rmis, "findCommonModule&params=[\"P\",\"more\""));
		assertEquals("[\"P9\"]", files.get("pagerelation.json"));
	}

	@Test
	public void paramPanelIdOnAPageWithoutParametersStaysUnreplaced() throws Exception {
		// With no page parameters the placeholder loses its ${ } wrapper but keeps its bare name.
		String rmis = export("{" + page("", "") + "," + macros("/*@quararix.offline_script:\\nrmi(\\'UrlLinkService\\', \\'getURLLink\\', [\\'${paramPanelId}\\']);\\n*/") + "}").get("rmis");
		assertTrue(rmis.contains("getURLLink&params=[\"paramPanelId\"]"));
	}

	@Test
	public void addPortletExportsEachReportTypeWithThePageValues() throws Exception {
		String catalog = "{'id':'P','name':'p','type':'PAGE'},{'id':'R5','name':'r','type':'SIMPLE_REPORT'},{'id':'B5','name':'b','type':'Dashboard'},"
				+ "{'id':'F5','name':'f','type':'FREE_REPORT'},{'id':'O5','name':'o','type':'OLAP_REPORT'}";
		// Replaces the one-page catalog with one that also holds a report of each type, so each
		// add_portlet directive finds its target.
		Map<String, String> files = export("{" + page("{'id':'PARAM.page.region'}", "").replace("{'id':'P','name':'p','type':'PAGE'}", catalog)
				+ ",'parameters':{" + PAGE_REGION + "," + ReportPortletsTest.REGION + "},'reports':{'R5':{'rows':3,'params':['PARAM.ds.region']},"
				+ "'B5':{'params':['PARAM.ds.region'],'charts':[{'id':'c5'}]},'F5':{'params':['PARAM.ds.region']},'O5':{'params':['PARAM.ds.region']}},"
				+ macros("//@quararix.add_portlet:\\'R5\\'\\n//@quararix.add_portlet:\\'B5\\'\\n//@quararix.add_portlet:\\'F5\\'\\n//@quararix.add_portlet:\\'O5\\'") + "}");
		String rmis = files.get("rmis");
		assertTrue(rmis.contains("\"QueryView.jsp?queryId=R5\"") && rmis.contains("\"Chart.jsp?queryId=B5\""));
		// The free report is exported as a freeReport_ HTML entry, while the OLAP report appears
		// as a recorded openOlapReport call.
		assertTrue(files.keySet().toString().contains("freeReport_") && rmis.contains("openOlapReport&params=[\"O5\"]"));
		// the simple report and the dashboard start from the page's South, not their own North
		assertEquals(2, count(rmis, "\"defaultStatus\":{\"PARAM.ds.region\":\"S\"}"));
		// R5 has 3 rows, and each recorded row pairs its number with the page value S.
		assertTrue(rmis.contains("[[[\"1\",\"S\"],[\"2\",\"S\"],[\"3\",\"S\"]]]"));
	}
}
