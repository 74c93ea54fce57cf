/* Stand-in for the BI server's catalog element interface. */
package quararix.catalogtree;

public interface ICatalogElement {
	String getId();

	String getName();

	String getAlias();

	String getType();

	String getDesc();

	String getCustomImage();

	boolean isHasChild();
}
