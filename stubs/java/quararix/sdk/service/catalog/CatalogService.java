/* Stand-in for the BI server's SDK catalog service: the catalog calls handed on to the host's catalog tree. */
package quararix.sdk.service.catalog;

import java.util.List;

import quararix.catalogtree.ICatalogElement;
import quararix.host.Host;
import quararix.sdk.ClientConnector;

public class CatalogService {
	public CatalogService(ClientConnector connector) {
	}

	public ICatalogElement getCatalogElementById(String id) {
		return Host.catalogTree.getCatalogElementById(id);
	}

	public List<? extends ICatalogElement> getChildElements(String parentId) {
		return Host.catalogTree.getChildElements(parentId);
	}

	public ICatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc, int order, String type) {
		return Host.catalogTree.createCatalogElement(parentId, id, name, alias, desc, type);
	}

	public void updateCatalogElementImage(String id, String image) {
		Host.catalogTree.updateCatalogElementImage(id, image);
	}
}
