/* Stand-in host's content: the one JSON file (format in README) that the stand-in server parts compute from. */
package quararix.host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public class HostContent {
	private static JSONObject content = new JSONObject();

	public static void load(File file) throws IOException {
		content = JSONObject.fromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	/** The object of the given section ("pages", "reports", "parameters", ...), or an empty one. */
	public static JSONObject section(String name) {
		JSONObject section = content.optJSONObject(name);
		return section == null ? new JSONObject() : section;
	}

	/** The entry id of the given section, or null. */
	public static JSONObject get(String section, String id) {
		return id == null ? null : section(section).optJSONObject(id);
	}

	/** The objects of the given array section ("catalog", "macros", "users", ...). */
	public static List<JSONObject> list(String name) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray array = content.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++)
			items.add(array.getJSONObject(i));
		return items;
	}

	public static String value(String name) {
		return content.optString(name, null);
	}

	/** The strings of a JSON array, or an empty list. */
	public static List<String> strings(JSONArray array) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++)
			items.add(array.getString(i));
		return items;
	}
}
