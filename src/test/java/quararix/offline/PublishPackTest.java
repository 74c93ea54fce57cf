/*
 * Checks how OfflineModule picks a user's published pack and how it drops the packs of tasks that
 * no longer exist. Packs are saved directly through the DAO with a chosen creation time. The
 * cleanup test also inserts matching file rows, so that pack removal and file removal can be
 * compared.
 */
package quararix.offline;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.TreeSet;

import org.junit.Test;

import quararix.host.Host;
import quararix.host.HostTestSupport;
import quararix.offline.repository.PublishPack;
import quararix.offline.repository.PublishPackDAOFactory;

public class PublishPackTest {
	/** Saves a pack of the task for the target, created at the given time, with the file of the same id. */
	private static void pack(String id, String targetId, long time, String taskId) {
		PublishPack pack = new PublishPack();
		pack.setId(id);
		pack.setTargetid(targetId);
		pack.setTargettype("USER");
		pack.setTaskid(taskId);
		// The file id equals the pack id, so the cleanup test can match file rows to packs by id.
		pack.setFileid(id);
		pack.setCreattime(new Date(time));
		PublishPackDAOFactory.getPublishPackDAO().save(pack);
	}

	@Test
	public void userPackIsTheNewerOfTheUsersAndTheDepartments() throws Exception {
		HostTestSupport.load("{'currentUser': 'pu3', 'groups': [{'id': 'pg1'}, {'id': 'pg2'}, {'id': 'pg3'}],"
				+ "'users': [{'id': 'pu1', 'defaultDepartment': 'pg1'}, {'id': 'pu2', 'defaultDepartment': 'pg2'},"
				+ "{'id': 'pu3', 'defaultDepartment': 'pg3'}, {'id': 'pu4'}]}");
		pack("a1", "pu1", 1000, "t");
		pack("a2", "pu1", 3000, "t");
		pack("a3", "pu1", 2000, "t");
		pack("a4", "pg1", 2500, "t");
		pack("b1", "pu2", 4000, "t");
		pack("b2", "pg2", 4000, "t");
		pack("c1", "pu3", 1000, "t");
		pack("c2", "pg3", 2000, "t");
		pack("d1", "pu4", 1000, "t");
		OfflineModule module = OfflineModule.getInstance();
		// For pu1, its own newest pack a2 at 3000 beats department pg1's a4 at 2500.
		assertEquals("a2", module.getUserPublishPack("pu1").getId());
		// For pu2, the tie at 4000 between b1 and department pack b2 goes to the user's own pack.
		assertEquals("b1", module.getUserPublishPack("pu2").getId());
		// For pu3, department pack c2 at 2000 is newer than its own c1 at 1000. pu4 has no
		// department and gets d1.
		assertEquals("c2", module.getUserPublishPack("pu3").getId());
		assertEquals("d1", module.getUserPublishPack("pu4").getId());
		// A null or empty user id falls back to the current user pu3.
		assertEquals("c2", module.getUserPublishPack(null).getId());
		assertEquals("c2", module.getUserPublishPack("").getId());
	}

	@Test
	public void cleanGarbagePackDeletesPacksAndFilesOfGoneTasks() throws Exception {
		HostTestSupport.load("{'tasks': [{'id': 'live'}]}");
		// Only task live exists; the other ids are built around its name.
		String[] taskIds = {"live", "live_2", "gone", "gone_live", "_live"};
		try (Connection c = Host.daoModule.getConnection(); PreparedStatement s = c.prepareStatement("insert into t_fileresource(c_id) values (?)")) {
			for (String taskId : taskIds) {
				pack("f" + taskId, "x", 0, taskId);
				s.setString(1, "f" + taskId);
				s.executeUpdate();
			}
		}
		OfflineModule.getInstance().cleanGarbagePack();
		TreeSet<String> packs = new TreeSet<String>();
		for (PublishPack pack : PublishPackDAOFactory.getPublishPackDAO().findAll())
			packs.add(pack.getId());
		TreeSet<String> files = new TreeSet<String>();
		try (Connection c = Host.daoModule.getConnection(); ResultSet r = c.createStatement().executeQuery("select c_id from t_fileresource where c_id like 'f%'")) {
			while (r.next())
				files.add(r.getString(1));
		}
		// The packs of live and live_2 must survive while gone, gone_live and _live are deleted,
		// and the file rows left must match the remaining packs one for one.
		assertEquals("[flive, flive_2]", packs.toString());
		assertEquals(packs, files);
	}
}
