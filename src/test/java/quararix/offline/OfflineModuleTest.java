/*
 * Exercises OfflineModule's parameter-setting API against content that load() reinstalls before
 * each test. The catalog has folder F holding pages A and D, spreadsheet B under A and simple
 * report C, plus three parameters with standby values. The tests save and read settings, import
 * and duplicate them, check which pages may go offline, and derive default and standby values.
 */
package quararix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import quararix.host.HostTestSupport;
import quararix.offline.repository.OfflineParam;

public class OfflineModuleTest {
	/**
	 * The module instance is shared across tests; isolation comes from load() emptying the offline
	 * tables before each test.
	 */
	private final OfflineModule module = OfflineModule.getInstance();

	@Before
	public void load() throws Exception {
		HostTestSupport.load("{'catalog': [{'id': 'F', 'name': 'f', 'type': 'FOLDER'},"
				+ "{'id': 'A', 'name': 'a', 'type': 'PAGE', 'parent': 'F'}, {'id': 'B', 'name': 'b', 'type': 'SPREADSHEET_REPORT', 'parent': 'A'},"
				+ "{'id': 'C', 'name': 'c', 'type': 'SIMPLE_REPORT', 'parent': 'F'}, {'id': 'D', 'name': 'd', 'type': 'PAGE', 'parent': 'F'}],"
				+ "'parameters': {'PARAM.ds.one': {'standby': [['x'], ['y']]}, 'PARAM.ds.two': {'standby': [['1', 'one'], ['2', 'two']]},"
				+ "'APPARAM.cube.month': {'cube': 'sales', 'standby': [['m1', 'Jan'], ['m2', 'Feb']]}}}");
	}

	private static OfflineParam param(String id, String pageId, String paramId, String values) {
		OfflineParam param = new OfflineParam();
		param.setId(id);
		param.setPageId(pageId);
		param.setParamId(paramId);
		param.setValues(values);
		return param;
	}

	/**
	 * Flattens a page's settings to sorted id:paramId:values strings, so the assertions do not
	 * depend on storage order.
	 */
	private List<String> ids(String pageId) {
		List<String> ids = new ArrayList<String>();
		for (OfflineParam param : module.getPageParamSetting(pageId))
			ids.add(param.getId() + ":" + param.getParamId() + ":" + param.getValues());
		ids.sort(null);
		return ids;
	}

	@Test
	public void savePageParamSettingMergesTheListIntoTheStoredSettings() {
		module.savePageParamSetting("P", Arrays.asList(param("k", "P", "PARAM.a", "{}"), param("g", "P", "PARAM.b", "{}")));
		OfflineParam blank = param("", "P", "PARAM.c", "{}");
		// The second save rewrites k with new values and adds u. g is not in the new list and is
		// expected to disappear, and the null entry is skipped.
		module.savePageParamSetting("P", Arrays.asList(param("k", "P", "PARAM.a", "{\"type\":\"list\"}"), param("u", "P", "PARAM.d", "{}"), null, blank));
		// The generated id is written into the passed object itself and is 32 characters long.
		assertEquals(32, blank.getId().length());
		assertEquals(Arrays.asList(blank.getId() + ":PARAM.c:{}", "k:PARAM.a:{\"type\":\"list\"}", "u:PARAM.d:{}"), ids("P"));
	}

	@Test
	public void importReplacesAndDuplicateCopiesUnderFreshIds() {
		module.savePageParamSetting("P", Arrays.asList(param("old", "P", "PARAM.a", "{}")));
		// Import replaces the page's settings: old is gone and only i1 remains.
		module.importOfflineParams("P", "[{'id':'i1','pageId':'P','paramId':'PARAM.b','values':'{}','applyRange':'all'}]".replace('\'', '"'));
		assertEquals(Arrays.asList("i1:PARAM.b:{}"), ids("P"));
		// Duplicating copies P's settings to Q under a new id, keeping the parameter and the apply
		// range.
		module.duplicateOfflineParam("P", "Q");
		List<OfflineParam> copies = module.getPageParamSetting("Q");
		assertEquals(1, copies.size());
		assertEquals("PARAM.b", copies.get(0).getParamId());
		assertEquals("all", copies.get(0).getApplyRange());
		assertFalse("i1".equals(copies.get(0).getId()));
	}

	@Test
	public void onlyAPageWithANotAllowIdSettingIsRefusedAndFoldersCoverPagesAndSpreadsheets() {
		module.savePageParamSetting("B", Arrays.asList(param("n", "B", "notAllowId", "{}")));
		// Only B has a notAllowId setting, so B is refused and A passes. The folder check lists A,
		// B and D but leaves out simple report C, and it keeps B false.
		assertFalse(module.checkOnePageOffline("B"));
		assertTrue(module.checkOnePageOffline("A"));
		Map<String, Boolean> pages = module.checkPagesOffline("F");
		assertEquals(3, pages.size());
		assertEquals(Boolean.TRUE, pages.get("A"));
		assertEquals(Boolean.FALSE, pages.get("B"));
		assertEquals(Boolean.TRUE, pages.get("D"));
	}

	@Test
	public void defaultParamComesFromAListAParameterOrNothing() {
		module.savePageParamSetting("A", Arrays.asList(param("l", "A", "PARAM.l", "{'type':'list','staticList':[['v','V'],['w','W']]}".replace('\'', '"')),
				param("p", "A", "PARAM.p", "{\"type\":\"param\",\"paramId\":\"PARAM.ds.two\"}"), param("o", "A", "PARAM.o", "{\"type\":\"sql\"}")));
		// A list definition gives its static values split into ids and names, and a param
		// definition takes PARAM.ds.two's standby values. The sql type gives two empty lists, and
		// a parameter with no setting gives an empty list.
		assertEquals("[[v, w], [V, W]]", module.getOfflineDefaultParam("A", "PARAM.l").toString());
		assertEquals("[[1, 2], [one, two]]", module.getOfflineDefaultParam("A", "PARAM.p").toString());
		assertEquals("[[], []]", module.getOfflineDefaultParam("A", "PARAM.o").toString());
		assertEquals("[]", module.getOfflineDefaultParam("A", "PARAM.none").toString());
	}

	@Test
	public void standbyValuesOfFreeQueryAndOlapParameters() {
		// Standby values come back as id and name pairs. The one-column PARAM.ds.one repeats each
		// value as its name, and OTHER.x gives an empty array.
		assertEquals("[[\"x\",\"x\"],[\"y\",\"y\"]]", module.getOfflineParamStandByValues("PARAM.ds.one").toString());
		assertEquals("[[\"1\",\"one\"],[\"2\",\"two\"]]", module.getOfflineParamStandByValues("PARAM.ds.two").toString());
		assertEquals("[[\"m1\",\"Jan\"],[\"m2\",\"Feb\"]]", module.getOfflineParamStandByValues("APPARAM.cube.month").toString());
		assertEquals("[]", module.getOfflineParamStandByValues("OTHER.x").toString());
	}
}
