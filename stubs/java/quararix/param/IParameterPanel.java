/* Stand-in for the BI server's parameter panel interface. */
package quararix.param;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface IParameterPanel {
	String getClientId();

	Map<String, IParameter> getParams();

	IParameter getParameter(String id);

	void addParameter(IParameter parameter);

	void setParameterValue(String id, String value, String displayValue);

	ArrayList<String> getParamDefaultValue(String id);

	List<String> getRelatedOutputParameterIdList(String id);
}
