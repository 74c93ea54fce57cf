/* Stand-in for the BI server's dashlet interface. */
package quararix.decisionpanel.portal;

public interface IDashlet {
	String getId();

	String getContent();
}
