/*
 * Exercises the offline-download servlet through the in-process test host: each test sends a GET
 * to /vision/downloadOffline and inspects the returned zip, gzipped MHT or error status. The
 * @Before method reloads the same catalog, pages, reports and parameters before every test, so
 * tests do not depend on one another. Three helpers read the recorded RPC answers in
 * offline_rmis.js. rmis cuts out the JSON map, pagePanelBucket finds the parameter-panel bucket in
 * that map, and answer looks up one recorded call in a bucket by method name and argument.
 */
package quararix.offline.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;

import quararix.host.HostTestSupport;
import quararix.host.HostTestSupport.Answer;
import quararix.net.sf.json.JSONObject;
import quararix.offline.OfflineModule;
import quararix.offline.repository.OfflineParam;

public class DownloadOfflineServletTest {
	@Before
	public void load() throws Exception {
		// City depends on region, and each city standby row carries its region code as a third
		// column. The tests expect the download to filter city rows by that column: N gives Oslo
		// and Bergen, and S gives Rome. P1's three dashlets feed the handler test: d1 names
		// NestedPageHandler as its offline handler, d2 nests C1, and d3 uses PagingPortlet. N1 is
		// the page refused later, X1 is a folder, and F1 is a page with the children C1 and C2.
		HostTestSupport.load("{'currentUser': 'u', 'users': [{'id': 'u'}], 'catalog': ["
				+ "{'id': 'P1', 'name': 'sales', 'alias': 'Sales', 'type': 'PAGE'}, {'id': 'F1', 'name': 'book', 'type': 'PAGE'},"
				+ "{'id': 'C1', 'name': 'first', 'type': 'PAGE', 'parent': 'F1'}, {'id': 'C2', 'name': 'second', 'type': 'PAGE', 'parent': 'F1'},"
				+ "{'id': 'X1', 'name': 'doc', 'type': 'FOLDER'}, {'id': 'N1', 'name': 'no', 'type': 'PAGE'}],"
				+ "'pages': {'P1': {'params': [{'id': 'PARAM.ds.region'}, {'id': 'PARAM.ds.city'}], 'dashlets': ["
				+ "{'id': 'd1', 'portlet': 'URL', 'resId': 'U1', 'attributes': {'offlineHandler': 'quararix.offline.impl.handler.NestedPageHandler'}},"
				+ "{'id': 'd2', 'portlet': 'NESTEDPAGE', 'resId': 'C1'}, {'id': 'd3', 'portlet': 'PagingPortlet', 'resId': 'G1'}]}},"
				+ "'reports': {'U1': {'url': 'http://example.invalid/'}},"
				+ "'parameters': {'PARAM.ds.region': {'name': 'region', 'standby': [['N', 'North'], ['S', 'South']]},"
				+ "'PARAM.ds.city': {'name': 'city', 'dependsOn': 'PARAM.ds.region', 'standby': [['n1', 'Oslo', 'N'], ['n2', 'Bergen', 'N'], ['s1', 'Rome', 'S']]},"
				+ "'PARAM.ds.size': {'name': 'size', 'standby': [['9', '99']]}}}");
	}

	/** The recorded answers of an offline_rmis.js. */
	private static JSONObject rmis(String js) {
		// Cuts from the first brace up to the CRLF before the window.offline_current_rmis
		// statement, so the script must keep that exact separator; if the marker is missing,
		// indexOf gives -1 and substring throws.
		return JSONObject.fromString(js.substring(js.indexOf('{'), js.indexOf(";\r\nwindow.offline_current_rmis")));
	}

	/** The recorded result of the first call of that method whose key holds the argument. */
	private static String answer(JSONObject bucket, String method, String argument) throws Exception {
		// Keys are URL-encoded request strings; decoding each one lets the plain-text match below
		// work.
		for (Iterator<?> keys = bucket.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			String decoded = URLDecoder.decode(key, "UTF-8");
			// The trailing & pins the whole method name, so a longer method name that starts with
			// the one asked for does not match. The argument is only a substring test, and the
			// first matching key in iteration order wins.
			if (decoded.contains("methodName=" + method + "&") && decoded.contains(argument))
				return bucket.getJSONObject(key).get("result").toString();
		}
		// Null when no key matches, so the calling assertEquals fails showing the expected value.
		return null;
	}

	private static JSONObject pagePanelBucket(JSONObject rmis) {
		// The panel bucket is recognised by its defaultStatus entry, not by its key; null if no
		// top-level bucket has one.
		for (Iterator<?> keys = rmis.keys(); keys.hasNext();) {
			JSONObject bucket = rmis.getJSONObject((String) keys.next());
			if (bucket.has("defaultStatus"))
				return bucket;
		}
		return null;
	}

	@Test
	public void pageToZipRecordsEachUpstreamValuesStandbyAnswers() throws Exception {
		Answer answer = HostTestSupport.get("/vision/downloadOffline?pageId=P1");
		assertEquals(200, answer.status);
		// The zip is named after P1's alias, Sales, not its name.
		assertEquals("attachment;filename=Sales.zip", answer.headers.get("Content-Disposition"));
		Map<String, String> zip = HostTestSupport.unzip(answer.body);
		assertTrue(zip.get("index.html").contains("<title>Sales</title>"));
		assertTrue(zip.containsKey("js/Offline.js"));
		assertTrue(zip.get("offline_resources.js").startsWith("window.bof_offline_resources"));
		// Inside the panel bucket, sub-buckets are keyed by the JSON of a parameter state, such as
		// region set to N, and hold the answers recorded for that state.
		JSONObject panel = pagePanelBucket(rmis(zip.get("offline_rmis.js")));
		// Under region N only the city rows whose third column is N remain, and that column is
		// dropped: n1 Oslo and n2 Bergen.
		assertEquals("[[\"n1\",\"Oslo\"],[\"n2\",\"Bergen\"]]", answer(panel.getJSONObject("{\"PARAM.ds.region\":\"N\"}"), "getParamStandbyValue", "PARAM.ds.city"));
		assertEquals("[[\"s1\",\"Rome\"]]", answer(panel.getJSONObject("{\"PARAM.ds.region\":\"S\"}"), "getParamStandbyValue", "PARAM.ds.city"));
		// switching to South moves the city to South's default
		assertEquals("[\"s1\",\"Rome\"]", answer(panel.getJSONObject("{\"PARAM.ds.region\":\"S\"}"), "getParamDefaultValue", "PARAM.ds.city"));
		// Region depends on no other parameter, so its full standby list is recorded at panel
		// level rather than under a region state.
		assertEquals("[[\"N\",\"North\"],[\"S\",\"South\"]]", answer(panel, "getParamStandbyValue", "PARAM.ds.region"));
	}

	@Test
	public void offlineParamsNarrowAParameterToTheListedValues() throws Exception {
		// staticList replaces the region's standby list with the rows given, here South alone.
		String setting = "{\"PARAM.ds.region\":{\"type\":\"list\",\"staticList\":[[\"S\",\"South\"]]}}";
		Answer answer = HostTestSupport.get("/vision/downloadOffline?pageId=P1&offlineParams=" + URLEncoder.encode(setting, "UTF-8"));
		JSONObject panel = pagePanelBucket(rmis(HostTestSupport.unzip(answer.body).get("offline_rmis.js")));
		assertEquals("[[\"S\",\"South\"]]", answer(panel, "getParamStandbyValue", "PARAM.ds.region"));
		assertEquals("S", panel.getJSONObject("defaultStatus").getString("PARAM.ds.region"));
		// With North no longer offered, no state bucket is recorded for it.
		assertTrue(panel.optJSONObject("{\"PARAM.ds.region\":\"N\"}") == null);
		// a listed value with a reserved URL character reaches the page whole
		setting = "{\"PARAM.ds.region\":{\"type\":\"list\",\"staticList\":[[\"R&D\",\"Research\"]]}}";
		// URLEncoder turns R&D into R%26D so the & cannot split the query string; defaultStatus
		// must still hold the value unchanged.
		answer = HostTestSupport.get("/vision/downloadOffline?pageId=P1&offlineParams=" + URLEncoder.encode(setting, "UTF-8"));
		assertEquals(200, answer.status);
		assertEquals("R&D", pagePanelBucket(rmis(HostTestSupport.unzip(answer.body).get("offline_rmis.js"))).getJSONObject("defaultStatus").getString("PARAM.ds.region"));
		// A param-type setting takes city's list from PARAM.ds.size, whose single standby row
		// replaces the region-filtered cities.
		setting = "{\"PARAM.ds.city\":{\"type\":\"param\",\"paramId\":\"PARAM.ds.size\"}}";
		answer = HostTestSupport.get("/vision/downloadOffline?pageId=P1&offlineParams=" + URLEncoder.encode(setting, "UTF-8"));
		assertEquals(200, answer.status);
		panel = pagePanelBucket(rmis(HostTestSupport.unzip(answer.body).get("offline_rmis.js")));
		// Even under region N the city list is size's row 9/99, not Oslo and Bergen.
		assertEquals("[[\"9\",\"99\"]]", answer(panel.getJSONObject("{\"PARAM.ds.region\":\"N\"}"), "getParamStandbyValue", "PARAM.ds.city"));
	}

	@Test
	public void pageToMhtIsAGzippedMultipartWithAPartPerResource() throws Exception {
		Answer answer = HostTestSupport.get("/vision/downloadOffline?pageId=P1&type=MHT");
		assertEquals("gzip", answer.headers.get("Content-Encoding"));
		// The body arrives compressed, as Content-Encoding gzip says, so it is inflated before the
		// multipart text is searched.
		String mht = new String(new GZIPInputStream(new ByteArrayInputStream(answer.body)).readAllBytes(), "UTF-8");
		assertTrue(mht.contains("Content-Type: multipart/related"));
		// Fetches the plain zip of the same page so that each of its entry names can be checked as
		// a Content-Location in the MHT.
		for (String name : HostTestSupport.unzip(HostTestSupport.get("/vision/downloadOffline?pageId=P1").body).keySet())
			assertTrue(name, mht.contains("Content-Location: http://localhost:8080/quararix/vision/" + name));
		// The rmis script is referenced with a query string, as the child index files also do.
		assertTrue(mht.contains("vision/offline_rmis.js?"));
	}

	@Test
	public void aPageWithChildPagesExportsEachChildBesideALinkingIndex() throws Exception {
		Map<String, String> zip = HostTestSupport.unzip(HostTestSupport.get("/vision/downloadOffline?pageId=F1").body);
		// The regex also fixes the order: C1's entry must come before C2's.
		assertTrue(zip.get("children.json").matches("\\[\\{.*\"id\":\"C1\".*\\},\\{.*\"id\":\"C2\".*\\}\\]"));
		// The parent index loads each child into the mainIFrame frame, with the links separated by
		// a bar.
		assertTrue(zip.get("index.html").contains("<a href='index_C1.html' target='mainIFrame'>first</a> | <a href='index_C2.html'"));
		for (String child : Arrays.asList("C1", "C2")) {
			assertTrue(zip.containsKey("index_" + child + ".html"));
			// Each child gets its own index file and rmis script, named by the child id.
			assertTrue(zip.get("offline_rmis_" + child + ".js").startsWith("window.offline_rmis_map"));
			assertTrue(zip.get("index_" + child + ".html").contains("<script src='offline_rmis_" + child + ".js?"));
		}
	}

	@Test
	public void urlNestedPageDashletHandlerAndDeclaredPortletHandlersRun() throws Exception {
		Map<String, String> zip = HostTestSupport.unzip(HostTestSupport.get("/vision/downloadOffline?pageId=P1").body);
		// getURLLink answers are kept in the default bucket, not in the parameter panel, and give
		// the report's configured url.
		assertEquals("http://example.invalid/", answer(rmis(zip.get("offline_rmis.js")).getJSONObject("default"), "getURLLink", "U1"));
		// The resource ids of d1 and d2 are recorded as related pages, in dashlet order.
		assertEquals("[\"U1\",\"C1\"]", zip.get("pagerelation.json"));
		assertTrue(zip.containsKey("css/ipad.css"));
		// The PagingPortlet dashlet pulls that portlet's script into the resource list.
		assertTrue(zip.get("offline_resources.js").contains("js/ext/portlet/PagingPortlet.js"));
	}

	@Test
	public void aRefusedPageGives403AndAnUnknownId404() throws Exception {
		// A saved setting whose paramId is notAllowId marks N1 as not downloadable, which gives
		// 403.
		OfflineParam refusal = new OfflineParam();
		refusal.setPageId("N1");
		refusal.setParamId("notAllowId");
		refusal.setValues("{}");
		OfflineModule.getInstance().savePageParamSetting("N1", Arrays.asList(refusal));
		assertEquals(403, HostTestSupport.get("/vision/downloadOffline?pageId=N1").status);
		// X1 exists but is a folder, and it is answered with the same 404 as an id that does not
		// exist.
		assertEquals(404, HostTestSupport.get("/vision/downloadOffline?pageId=X1").status);
		assertEquals(404, HostTestSupport.get("/vision/downloadOffline?pageId=nothing").status);
	}
}
