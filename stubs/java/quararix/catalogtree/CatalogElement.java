/* Stand-in for the BI server's catalog element: one node of the stand-in catalog tree. */
package quararix.catalogtree;

public class CatalogElement implements ICatalogElement {
	private final CatalogTreeModule tree;
	private final String id;
	private final String parentId;
	private final String name;
	private final String alias;
	private final String type;
	private final String desc;
	String customImage;

	CatalogElement(CatalogTreeModule tree, String id, String parentId, String name, String alias, String type, String desc, String customImage) {
		this.tree = tree;
		this.id = id;
		this.parentId = parentId;
		this.name = name;
		this.alias = alias;
		this.type = type;
		this.desc = desc;
		this.customImage = customImage;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}

	public String getCustomImage() {
		return customImage;
	}

	public boolean isHasChild() {
		return !tree.getChildElements(id).isEmpty();
	}
}
