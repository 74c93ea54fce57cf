/* Stand-in for the BI server's report parameter: "outputOf" in its content names the page parameter it refers to. */
package quararix.freequery.report;

import quararix.freequery.metadata.OutputParameter;
import quararix.param.BaseParameter;

public class ReportParameterBO extends BaseParameter {
	public ReportParameterBO(String id) {
		super(id);
	}

	public Object getReferencedParameter() {
		String outputOf = define.optString("outputOf", null);
		return outputOf == null ? null : new OutputParameter(getName(), outputOf, define.optString("dataSource", null));
	}
}
