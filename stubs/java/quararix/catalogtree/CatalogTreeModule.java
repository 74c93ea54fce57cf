/* Stand-in for the BI server's catalog tree: in memory, from the host content's "catalog" entries
 * (id, name, alias, type, parent, desc, image); deleting an element calls deleteByResourceId of the DAO
 * registered for its type. */
package quararix.catalogtree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.host.HostContent;
import quararix.net.sf.json.JSONObject;
import quararix.repository.AbstractDAO;
import quararix.repository.HibernateUtil;

public class CatalogTreeModule implements ICatalogTreeModule {
	private final List<CatalogElement> elements = new ArrayList<CatalogElement>();
	private final Map<String, List<AbstractDAO<?, ?>>> cascadeDeleteDAOs = new HashMap<String, List<AbstractDAO<?, ?>>>();

	public void load() {
		elements.clear();
		for (JSONObject e : HostContent.list("catalog"))
			elements.add(new CatalogElement(this, e.getString("id"), e.optString("parent", null), e.getString("name"),
					e.optString("alias", null), e.getString("type"), e.optString("desc", null), e.optString("image", null)));
	}

	public synchronized void registerCascadeDeleteDAO(String type, AbstractDAO<?, ?> dao) {
		cascadeDeleteDAOs.computeIfAbsent(type, t -> new ArrayList<AbstractDAO<?, ?>>()).add(dao);
	}

	public synchronized ICatalogElement getCatalogElementById(String id) {
		for (CatalogElement element : elements)
			if (element.getId().equals(id))
				return element;
		return null;
	}

	public synchronized List<? extends ICatalogElement> getChildElements(String parentId) {
		List<CatalogElement> children = new ArrayList<CatalogElement>();
		for (CatalogElement element : elements)
			if (parentId != null && parentId.equals(element.getParentId()))
				children.add(element);
		return children;
	}

	public synchronized List<? extends ICatalogElement> getAllChildren(String parentId) {
		List<ICatalogElement> all = new ArrayList<ICatalogElement>();
		for (ICatalogElement child : getChildElements(parentId)) {
			all.add(child);
			all.addAll(getAllChildren(child.getId()));
		}
		return all;
	}

	public synchronized ICatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc, String type) {
		CatalogElement element = new CatalogElement(this, id, parentId, name, alias, type, desc, null);
		elements.add(element);
		return element;
	}

	public synchronized void updateCatalogElementImage(String id, String image) {
		((CatalogElement) getCatalogElementById(id)).customImage = image;
	}

	/** Deletes the element and its descendants, each through the cascade delete DAOs of its type, and commits
	 * the thread's session (rolls it back on failure). */
	public synchronized void deleteCatalogElement(String id) {
		try {
			delete(id);
		} catch (RuntimeException e) {
			HibernateUtil.rollbackSession();
			throw e;
		}
		HibernateUtil.closeSession();
	}

	private void delete(String id) {
		for (ICatalogElement child : getChildElements(id))
			delete(child.getId());
		CatalogElement element = (CatalogElement) getCatalogElementById(id);
		List<AbstractDAO<?, ?>> daos = cascadeDeleteDAOs.get(element.getType());
		if (daos != null)
			for (AbstractDAO<?, ?> dao : daos)
				dao.deleteByResourceId(id);
		elements.remove(element);
	}
}
