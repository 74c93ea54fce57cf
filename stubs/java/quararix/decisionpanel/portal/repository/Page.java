/* Stand-in for the BI server's stored page: a PAGE element of the catalog tree. */
package quararix.decisionpanel.portal.repository;

import quararix.catalogtree.ICatalogElement;
import quararix.decisionpanel.portal.IPage;

public class Page implements IPage {
	private final ICatalogElement element;

	public Page(ICatalogElement element) {
		this.element = element;
	}

	public String getId() {
		return element.getId();
	}

	public String getName() {
		return element.getName();
	}

	public String getAlias() {
		return element.getAlias();
	}
}
