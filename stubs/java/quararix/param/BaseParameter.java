/* Stand-in for the BI server's parameters: one entry of the host content's "parameters" (name, standby rows
 * [value, display, upstream value], default, dependsOn, multiSelect, componentDefine) with its current value. */
package quararix.param;

import java.util.ArrayList;
import java.util.List;

import quararix.host.HostContent;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public class BaseParameter implements IParameter {
	private final String id;
	protected final JSONObject define;
	private String value;
	private String displayValue;

	public BaseParameter(String id) {
		this.id = id;
		JSONObject found = HostContent.get("parameters", id);
		this.define = found == null ? new JSONObject() : found;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return define.optString("name", id.substring(id.lastIndexOf('.') + 1));
	}

	public String getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public Object getParamValue() {
		return value;
	}

	public void setValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public boolean isMultSelect() {
		return define.optBoolean("multiSelect");
	}

	public String getComponentDefine() {
		return define.optString("componentDefine", "{}");
	}

	public String getDependsOn() {
		return define.optString("dependsOn", null);
	}

	/** The [value, display] rows; with an upstream parameter only the rows whose third column is its value. */
	public List<List<String>> getStandbyValues(String upstreamValue) {
		List<List<String>> rows = new ArrayList<List<String>>();
		JSONArray standby = define.optJSONArray("standby");
		for (int i = 0; standby != null && i < standby.length(); i++) {
			List<String> row = HostContent.strings(standby.getJSONArray(i));
			if (getDependsOn() != null && row.size() > 2 && !row.get(2).equals(upstreamValue))
				continue;
			List<String> pair = new ArrayList<String>();
			pair.add(row.get(0));
			pair.add(row.size() > 1 ? row.get(1) : row.get(0));
			rows.add(pair);
		}
		return rows;
	}

	public ArrayList<String> getDefaultValue(String upstreamValue) {
		JSONArray given = define.optJSONArray("default");
		if (given != null)
			return new ArrayList<String>(HostContent.strings(given));
		List<List<String>> rows = getStandbyValues(upstreamValue);
		ArrayList<String> first = new ArrayList<String>();
		first.add(rows.isEmpty() ? "" : rows.get(0).get(0));
		first.add(rows.isEmpty() ? "" : rows.get(0).get(1));
		return first;
	}
}
