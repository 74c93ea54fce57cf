/* Stand-in for the BI server's OLAP query service: the open queries by client id. */
package quararix.olap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.olap.query.OlapQueryBO;
import quararix.param.ParameterPanel;
import quararix.util.UUIDGenerator;

public class OlapQueryService {
	private static final OlapQueryService instance = new OlapQueryService();

	private final Map<String, OlapQueryBO> queries = new ConcurrentHashMap<String, OlapQueryBO>();

	public static OlapQueryService getInstance() {
		return instance;
	}

	/** Opens a query on a report of the host content (null for a bare query on a cube). */
	public OlapQueryBO open(String resId) {
		OlapQueryBO query = new OlapQueryBO(UUIDGenerator.generate(), resId, new ParameterPanel());
		queries.put(query.getClientId(), query);
		return query;
	}

	public String createQuery(String cubeId) {
		return open(null).getClientId();
	}

	public OlapQueryBO getOlapQueryBO(String clientId) {
		return queries.get(clientId);
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(String clientId, String paramId) {
		ArrayList<ArrayList<String>> values = new ArrayList<ArrayList<String>>();
		for (List<String> row : ((ParameterPanel) getOlapQueryBO(clientId).getParameterPanel()).getStandbyValues(paramId))
			values.add(new ArrayList<String>(row));
		return values;
	}
}
