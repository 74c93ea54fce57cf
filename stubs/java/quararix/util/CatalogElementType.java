/* Stand-in for the BI server's CatalogElementType. */
package quararix.util;

public enum CatalogElementType {
	FILE_RESOURCE
}
