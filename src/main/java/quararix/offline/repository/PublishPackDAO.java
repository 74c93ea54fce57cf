/*
 * Looks up publish packs by task id or by target id through named queries. Two methods take a user
 * id or a group id. Both run the same target-id query and return its first row, or null when it
 * returns no rows.
 */
package quararix.offline.repository;

import java.util.List;

import quararix.offline.OfflineModule;
import quararix.repository.AbstractDAO;

public class PublishPackDAO extends AbstractDAO<PublishPack, String> {

	PublishPackDAO() {
		super(OfflineModule.getInstance().getDaoModule());
	}
	
	public List<PublishPack> getPackByTask(String taskid) {
		return this.findByNamedQuery("PublishPack.getByTaskId", new Object[]{taskid});
	}
	
	/**
	 * Only the first row of the query result is returned. Which row comes first depends on the
	 * named query's ordering.
	 */
	public PublishPack getLastUserPack(String userid) {
		List<PublishPack> packs = this.findByNamedQuery("PublishPack.getByTargetId", new Object[]{userid});
		if(packs.size() > 0) {
			return packs.get(0);
		}else {
			return null;
		}
	}
	
	public PublishPack getLastGroupPack(String groupid) {
		// Same query and same rule as the user lookup. A group id is passed as the target id.
		List<PublishPack> packs = this.findByNamedQuery("PublishPack.getByTargetId", new Object[]{groupid});
		if(packs.size() > 0) {
			return packs.get(0);
		}else {
			return null;
		}
	}
}
