/* Stand-in for the BI server's page parameter. */
package quararix.decisionpanel.parameter;

import quararix.param.BaseParameter;

public class OutputPageParameter extends BaseParameter {
	public OutputPageParameter(String id) {
		super(id);
	}

	public String getPvalue() {
		return getValue();
	}

	public String getPdisplayValue() {
		return getDisplayValue();
	}
}
