/*
 * Drives the OfflinePage scheduled routine against the test host with each send type. FILE writes
 * unpacked pages to a folder, and RESTREE with targets stores one shared zip plus a publish pack
 * per target. RESTREE without targets keeps an OfflinePages file node under SYS, and other types
 * return one merged zip. input builds the task input the scheduler would pass, and fileRow reads
 * back what was stored in t_fileresource.
 */
package quararix.scheduletask.routine.builtins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

import quararix.catalogtree.ICatalogElement;
import quararix.host.Host;
import quararix.host.HostTestSupport;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.repository.PublishPack;
import quararix.offline.repository.PublishPackDAOFactory;
import quararix.sdk.ClientConnector;

public class OfflinePageTest {
	@Before
	public void load() throws Exception {
		// rg1 is the parent of rg2 and rg3, which the RESTREE test expects among the targets. P1's
		// URL dashlet is what the FILE test finds as UrlLinkService in P1's rmis script.
		HostTestSupport.load("{'groups': [{'id': 'rg1'}, {'id': 'rg2', 'parent': 'rg1'}, {'id': 'rg3', 'parent': 'rg1'}, {'id': 'rg4'}],"
				+ "'catalog': [{'id': 'DEFAULT_TREENODE', 'name': 'root', 'type': 'FOLDER'},"
				+ "{'id': 'SYS', 'name': 'system', 'type': 'FOLDER', 'parent': 'DEFAULT_TREENODE'},"
				+ "{'id': 'P1', 'name': 'sales', 'alias': 'Sales', 'type': 'PAGE', 'parent': 'DEFAULT_TREENODE'},"
				+ "{'id': 'P2', 'name': 'costs', 'alias': 'Costs', 'type': 'PAGE', 'parent': 'DEFAULT_TREENODE'}],"
				+ "'pages': {'P1': {'dashlets': [{'id': 'd1', 'portlet': 'URL', 'resId': 'U1'}]}, 'P2': {'dashlets': []}},"
				+ "'reports': {'U1': {'type': 'URL', 'url': 'http://example.invalid/'}}}");
	}

	/** The input the host's scheduler hands in for a task. */
	private static OfflinePage.Input input(String taskId, String sendType, String sendSetting, String... pageIds) {
		// sendType and sendSetting are put both in the context map and behind their own getters,
		// so the routine gets the same values either way.
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("sendType", sendType);
		context.put("sendSetting", sendSetting);
		return new OfflinePage.Input() {
			public ClientConnector getConnector() {
				return new ClientConnector(HostTestSupport.baseUrl());
			}

			public Map getContext() {
				return context;
			}

			public String[] getPageIDs() {
				return pageIds;
			}

			public String getSendType() {
				return sendType;
			}

			public String getTaskName() {
				// The task name daily shows up in the stored file name, OfflinePages_daily.
				return "daily";
			}

			public String getOfflineParamSetting() {
				return "";
			}

			public String getSendSetting() {
				return sendSetting;
			}

			public String getTaskId() {
				return taskId;
			}
		};
	}

	/** The t_fileresource row: name, original name and the entry names of its zip; null when absent. */
	private static String fileRow(String id) throws Exception {
		// Closing the statement also closes its result set.
		try (Connection c = Host.daoModule.getConnection();
				PreparedStatement s = c.prepareStatement("select c_name, c_orgname, c_content from t_fileresource where c_id = ?")) {
			s.setString(1, id);
			ResultSet r = s.executeQuery();
			// Sorting the entry names in a TreeSet makes the string independent of zip order, so
			// it can be compared as a whole.
			return r.next() ? r.getString(1) + " " + r.getString(2) + " " + new TreeSet<String>(HostTestSupport.unzip(r.getBytes(3)).keySet()) : null;
		}
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void fileUnzipsEachPageBesideVersionAndNodes() throws Exception {
		// A P1 folder is made in the target beforehand. The run must remove it, while the exported
		// pages end up in the folder the result returns.
		File target = Files.createTempDirectory("send").toFile();
		new File(target, "P1").mkdir();
		StringWriter log = new StringWriter();
		// The appender captures the routine's log so that the failure of the unknown page can be
		// checked. It is removed right after the run so that it gathers nothing from other tests.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Logger.getLogger(OfflinePage.class).addAppender(appender);
		// NOPE is not in the catalog, so it is logged and skipped, and P2 is still exported after
		// it.
		File folder = new OfflinePage().execute(input("t1", "FILE", "{\"path\": \"" + target + "/\"}", "P1", "NOPE", "P2")).getFolder();
		Logger.getLogger(OfflinePage.class).removeAppender(appender);
		assertFalse(new File(target, "P1").exists());
		assertTrue(log.toString().contains("Offline page failure:NOPE"));
		assertTrue(read(new File(folder, "P1/offline_rmis.js")).contains("UrlLinkService"));
		assertTrue(new File(folder, "P2/index.html").isFile());
		// version.txt must match what the host serves at /vision/version.txt.
		assertEquals(new String(HostTestSupport.get("/vision/version.txt").body, "UTF-8"), read(new File(folder, "version.txt")));
		JSONArray nodes = JSONArray.fromString(read(new File(folder, "nodes.json")));
		String names = "";
		for (int i = 0; i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			names += node.getString("id") + " " + node.getString("name") + " " + node.getString("alias") + " " + node.getString("type") + ";";
		}
		// nodes.json lists only the pages exported, in request order, so NOPE is absent.
		assertEquals("P1 sales Sales PAGE;P2 costs Costs PAGE;", names);
	}

	@Test
	public void resTreeToTargetsStoresOneFileAndAPackPerTarget() throws Exception {
		// The single quotes are swapped for double quotes before use. ru1 is a user, while rg1 and
		// rg4 are groups whose column checkboxes differ.
		String setting = "[{'id': 'ru1', 'type': 'USER'}, {'id': 'rg1', 'type': 'GROUP', 'cols': [{'checkbox': true}]},"
				+ "{'id': 'rg4', 'type': 'GROUP', 'cols': [{'checkbox': false}, {'checkbox': true}]}]";
		new OfflinePage().execute(input("rt1", "RESTREE", setting.replace('\'', '"'), "P1"));
		// Keeps the first run's file id so that the test can check the second run of the same task
		// drops it.
		String earlierFile = PublishPackDAOFactory.getPublishPackDAO().getPackByTask("rt1").get(0).getFileid();
		new OfflinePage().execute(input("rt1", "RESTREE", setting.replace('\'', '"'), "P1", "P2"));
		List<PublishPack> packs = PublishPackDAOFactory.getPublishPackDAO().getPackByTask("rt1");
		TreeSet<String> targets = new TreeSet<String>();
		for (PublishPack pack : packs) {
			targets.add(pack.getTargetid() + " " + pack.getTargettype());
			// Every pack of the task points at the same single file.
			assertEquals(packs.get(0).getFileid(), pack.getFileid());
		}
		// rg2 and rg3 appear although only rg1 was listed, since they are rg1's subgroups in the
		// host content. The TreeSet sorts and removes duplicates, so this check does not count
		// packs.
		assertEquals("[rg1 GROUP, rg2 GROUP, rg3 GROUP, rg4 GROUP, ru1 USER]", targets.toString());
		// The stored file is named after the task, and the second run's zip holds both pages.
		assertEquals("OfflinePages_daily OfflinePages_daily.zip [P1.zip, P2.zip, nodes.json, version.txt]", fileRow(packs.get(0).getFileid()));
		// The earlier run's file row is gone.
		assertNull(fileRow(earlierFile));
	}

	@Test
	public void resTreePublicCreatesThenUpdatesTheOfflinePagesNode() throws Exception {
		// An empty send setting stores the pages publicly under the SYS folder instead of per
		// target.
		new OfflinePage().execute(input("rt2", "RESTREE", "", "P1"));
		List<? extends ICatalogElement> nodes = Host.catalogTree.getChildElements("SYS");
		ICatalogElement node = nodes.get(0);
		assertEquals("OfflinePages FILE_RESOURCE ZIP.gif", node.getName() + " " + node.getType() + " " + node.getCustomImage());
		assertEquals("OfflinePages OfflinePages.zip [P1.zip, nodes.json, version.txt]", fileRow(node.getId()));
		// A second run, here with {}, reuses the same node: SYS still has one child, and its file
		// now holds only P2.
		new OfflinePage().execute(input("rt2", "RESTREE", "{}", "P2"));
		assertEquals(1, Host.catalogTree.getChildElements("SYS").size());
		assertEquals("OfflinePages OfflinePages.zip [P2.zip, nodes.json, version.txt]", fileRow(node.getId()));
	}

	@Test
	public void otherSendTypeMergesThePackages() throws Exception {
		// Any other send type, EMAIL here, returns one zip that merges each page's zip with
		// nodes.json and version.txt.
		File zip = new OfflinePage().execute(input("rt3", "EMAIL", "", "P1", "P2")).getFile();
		assertEquals("[P1.zip, P2.zip, nodes.json, version.txt]",
				new TreeSet<String>(HostTestSupport.unzip(Files.readAllBytes(zip.toPath())).keySet()).toString());
	}
}
