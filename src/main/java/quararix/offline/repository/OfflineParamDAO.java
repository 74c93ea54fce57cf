/*
 * Reads and deletes the stored offline parameter settings of a page. The two lookups run named
 * queries by page id, or by page id and parameter id. The delete runs an HQL bulk statement on the
 * inherited data-access module.
 */
package quararix.offline.repository;

import java.util.List;

import org.hibernate.Query;

import quararix.offline.OfflineModule;
import quararix.repository.AbstractDAO;

/**
 * <p/>
 * OfflineParam数据访问对象实现类。
 */
public class OfflineParamDAO extends AbstractDAO<OfflineParam, String> {
	/**
	 * 构造函数
	 */
	OfflineParamDAO() {
		// Package-private. Instances are obtained from the factory, which keeps one shared
		// instance.
		super(OfflineModule.getInstance().getDaoModule());
	}

	public List<OfflineParam> getPageParamSetting(String pageId) {
		return this.findByNamedQuery("OfflineParam.getByPageId", new Object[]{pageId});
	}
	
	public List<OfflineParam> getPageParamSetting(String pageId,String paramId) {
		return this.findByNamedQuery("OfflineParam.getByPageIdParamId", new Object[]{pageId, paramId});
	}

	public void deleteByResourceId(Object resourceId) {
		// Bulk delete of every parameter row whose page id equals the given resource id.
		String hql = "delete from OfflineParam offlineParam where pageId = :pageId";
		Query query = (Query) daoModule.createQuery(hql);
		// The id is converted with String.valueOf, so a resource id of 42 matches page id "42",
		// and a null id becomes the text "null".
		query.setString("pageId", String.valueOf(resourceId));
		query.executeUpdate();
	}
}
