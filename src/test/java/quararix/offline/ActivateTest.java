/*
 * Checks what activating the offline module wires into the host. Deleting a catalog folder must
 * remove the offline parameter settings of the pages inside it, the "offlinePage" routine must map
 * to the OfflinePage class, and the module must know the expected handler classes. The catalog
 * puts page AP1 under folder AF and page AP2 directly under the root, and each page gets one
 * setting.
 */
package quararix.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;

import quararix.host.Host;
import quararix.host.HostTestSupport;
import quararix.offline.repository.OfflineParam;
import quararix.scheduletask.routine.builtins.OfflinePage;
import quararix.scheduletask.routine.impl.RoutineRegistry;

public class ActivateTest {
	/**
	 * Builds a minimal setting for the page: notAllowId, range page and empty values. The test
	 * reads back only the page id, so the row merely has to exist.
	 */
	private static OfflineParam setting(String pageId) {
		OfflineParam param = new OfflineParam();
		param.setPageId(pageId);
		param.setParamId("notAllowId");
		param.setApplyRange("page");
		param.setValues("[]");
		return param;
	}

	@Test
	public void activateWiresCascadeDeleteRoutineAndHandlers() throws Exception {
		HostTestSupport.load("{'catalog': [{'id': 'DEFAULT_TREENODE', 'name': 'root', 'type': 'FOLDER'},"
				+ "{'id': 'AF', 'name': 'folder', 'type': 'FOLDER', 'parent': 'DEFAULT_TREENODE'},"
				+ "{'id': 'AP1', 'name': 'a', 'type': 'PAGE', 'parent': 'AF'}, {'id': 'AP2', 'name': 'b', 'type': 'PAGE', 'parent': 'DEFAULT_TREENODE'}]}");
		OfflineModule module = OfflineModule.getInstance();
		module.savePageParamSetting("AP1", Arrays.asList(setting("AP1")));
		module.savePageParamSetting("AP2", Arrays.asList(setting("AP2")));
		// Deleting AF must cascade to AP1, so only AP2's row should survive. The query
		// concatenates the page ids it finds, which gives "AP2" when the cascade works and both
		// ids in either order when it does not.
		Host.catalogTree.deleteCatalogElement("AF");
		String pages = "";
		try (Connection c = Host.daoModule.getConnection();
				ResultSet r = c.createStatement().executeQuery("select c_pageid from t_offline_params where c_pageid like 'AP%'")) {
			while (r.next())
				pages += r.getString(1);
		}
		assertEquals("AP2", pages);
		assertEquals(OfflinePage.class.getName(), RoutineRegistry.getInstance().getRoutine("offlinePage"));
		Set<String> handlers = module.getOfflineHandlerClass();
		assertTrue(handlers.toString(), handlers.containsAll(Arrays.asList("quararix.offline.impl.handler.NestedPageHandler",
				"quararix.offline.impl.handler.SpreadsheetOfflineHandler", "quararix.offline.impl.handler.PagingPortletOfflineHandler")));
	}
}
