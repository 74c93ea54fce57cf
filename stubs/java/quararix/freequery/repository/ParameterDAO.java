/* Stand-in for the BI server's query parameter DAO: the free-query parameters (ids starting "PARAM.") of the host
 * content's "parameters". */
package quararix.freequery.repository;

import java.util.List;

import quararix.param.BaseParameter;
import quararix.host.HostContent;

public class ParameterDAO {
	public Object load(String id) {
		if (!id.startsWith("PARAM.") || HostContent.get("parameters", id) == null)
			return null;
		List<String> value = new BaseParameter(id).getDefaultValue(null);
		return new Parameter(id, value.get(0), value.get(1));
	}
}
