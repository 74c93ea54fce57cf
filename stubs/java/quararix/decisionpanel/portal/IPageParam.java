/* Stand-in for the BI server's page parameter info interface. */
package quararix.decisionpanel.portal;

public interface IPageParam {
	String getId();

	String getPublicParamId();

	boolean getPublic2();
}
