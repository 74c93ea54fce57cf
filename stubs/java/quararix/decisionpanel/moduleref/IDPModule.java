/* Stand-in for the BI server's decision panel module provider interface. */
package quararix.decisionpanel.moduleref;

import quararix.param.IParameter;

public interface IDPModule {
	IParameter getPageParamObject(String paramId);
}
