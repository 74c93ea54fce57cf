/* Stand-in for the BI server's parameter service: a parameter's standby rows as the host content gives them. */
package quararix.freequery.client.parameter;

import java.util.ArrayList;
import java.util.List;

import quararix.freequery.querydata.GridData;
import quararix.host.HostContent;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public class ParamService {
	private static final ParamService instance = new ParamService();

	public static ParamService getInstance() {
		return instance;
	}

	public GridData getParamStandbyValue(String paramId) {
		JSONObject define = HostContent.get("parameters", paramId);
		JSONArray standby = define == null ? null : define.optJSONArray("standby");
		if (standby == null)
			return null;
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < standby.length(); i++)
			rows.add(HostContent.strings(standby.getJSONArray(i)));
		return new GridData(rows);
	}
}
