/* Stand-in for the BI server's page interface. */
package quararix.decisionpanel.portal;

public interface IPage {
	String getId();

	String getName();

	String getAlias();
}
