/* Stand-in for the BI server's catalog tree module interface. */
package quararix.catalogtree;

import java.util.List;

import quararix.repository.AbstractDAO;

public interface ICatalogTreeModule {
	void registerCascadeDeleteDAO(String type, AbstractDAO<?, ?> dao);

	ICatalogElement getCatalogElementById(String id);

	List<? extends ICatalogElement> getChildElements(String parentId);

	List<? extends ICatalogElement> getAllChildren(String parentId);
}
