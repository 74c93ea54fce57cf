/* Stand-in for the BI server's portlet definition interface. */
package quararix.decisionpanel.portal.portlet;

public interface IPortletsDefiniens {
	String getName();

	String getOfflineHandlerClass();
}
