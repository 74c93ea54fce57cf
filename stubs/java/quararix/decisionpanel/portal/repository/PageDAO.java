/* Stand-in for the BI server's page DAO: the PAGE elements of the host's catalog tree. */
package quararix.decisionpanel.portal.repository;

import quararix.catalogtree.ICatalogElement;
import quararix.decisionpanel.portal.IPage;
import quararix.host.Host;

public class PageDAO {
	private static final PageDAO instance = new PageDAO();

	public static PageDAO getInstance() {
		return instance;
	}

	public Object load(String id) {
		ICatalogElement element = Host.catalogTree.getCatalogElementById(id);
		return element == null || !"PAGE".equals(element.getType()) ? null : new Page(element);
	}

	public IPage getById(String id) {
		return (IPage) load(id);
	}
}
