/* Stand-in for the BI server's JSONArray: a thin class handing on to json-lib 1.1 (net.sf.json). */
package quararix.net.sf.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JSONArray {
	net.sf.json.JSONArray json;

	JSONArray(net.sf.json.JSONArray json) {
		this.json = json;
	}

	public JSONArray() {
		this(new net.sf.json.JSONArray());
	}

	public JSONArray(String str) {
		this(net.sf.json.JSONArray.fromString(str));
	}

	static JSONArray of(net.sf.json.JSONArray json) {
		return json == null ? null : new JSONArray(json);
	}

	public static JSONArray fromString(String str) {
		return new JSONArray(net.sf.json.JSONArray.fromString(str));
	}

	public static JSONArray fromObject(Object obj) {
		return new JSONArray(net.sf.json.JSONArray.fromObject(JSONObject.unwrap(obj)));
	}

	public static JSONArray fromArray(Object[] array) {
		Object[] values = new Object[array.length];
		for (int i = 0; i < array.length; i++)
			values[i] = JSONObject.unwrap(array[i]);
		return new JSONArray(net.sf.json.JSONArray.fromArray(values));
	}

	public static JSONArray fromCollection(Collection<?> collection) {
		return fromArray(collection.toArray());
	}

	@SuppressWarnings("rawtypes")
	public static List toList(JSONArray array, Class<?> clz) {
		if (clz == String.class) {
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++)
				list.add(array.json.get(i) == null ? null : array.getString(i));
			return list;
		}
		return net.sf.json.JSONArray.toList(array.json, clz);
	}

	public int length() {
		return json.length();
	}

	public Object get(int index) {
		return JSONObject.wrap(json.get(index));
	}

	public String getString(int index) {
		return json.getString(index);
	}

	public int getInt(int index) {
		return json.getInt(index);
	}

	public JSONObject getJSONObject(int index) {
		return JSONObject.of(json.getJSONObject(index));
	}

	public JSONArray getJSONArray(int index) {
		return of(json.getJSONArray(index));
	}

	/** Puts the value; a JSON object or array goes in itself, not a copy, so later changes to it show here. */
	public JSONArray put(Object value) {
		Object plain = JSONObject.unwrap(value);
		if (plain instanceof net.sf.json.JSON)
			json.put((net.sf.json.JSON) plain);
		else
			json.put(plain);
		return this;
	}

	public JSONArray put(int index, Object value) {
		json.put(index, JSONObject.unwrap(value));
		return this;
	}

	/** Puts value at index, moving the later elements one place up. */
	public JSONArray insert(int index, Object value) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < json.length(); i++)
			items.add(json.get(i));
		items.add(index, JSONObject.unwrap(value));
		net.sf.json.JSONArray moved = new net.sf.json.JSONArray();
		for (Object item : items)
			moved.put(item);
		json = moved;
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
