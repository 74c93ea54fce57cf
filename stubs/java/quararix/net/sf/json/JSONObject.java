/* Stand-in for the BI server's JSONObject: a thin class handing on to json-lib 1.1 (net.sf.json). */
package quararix.net.sf.json;

import java.util.Iterator;

public class JSONObject {
	final net.sf.json.JSONObject json;

	JSONObject(net.sf.json.JSONObject json) {
		this.json = json;
	}

	public JSONObject() {
		this(new net.sf.json.JSONObject());
	}

	/** Unwraps this package's classes and turns an enum into its name, so json-lib sees plain values. */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject)
			return ((JSONObject) value).json;
		if (value instanceof JSONArray)
			return ((JSONArray) value).json;
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		return value;
	}

	static Object wrap(Object value) {
		if (value instanceof net.sf.json.JSONObject)
			return new JSONObject((net.sf.json.JSONObject) value);
		if (value instanceof net.sf.json.JSONArray)
			return new JSONArray((net.sf.json.JSONArray) value);
		return value;
	}

	static JSONObject of(net.sf.json.JSONObject json) {
		return json == null ? null : new JSONObject(json);
	}

	public static JSONObject fromString(String str) {
		return new JSONObject(net.sf.json.JSONObject.fromString(str));
	}

	public static JSONObject fromObject(Object obj) {
		return new JSONObject(net.sf.json.JSONObject.fromObject(unwrap(obj)));
	}

	public static JSONObject fromBean(Object bean) {
		return new JSONObject(net.sf.json.JSONObject.fromBean(unwrap(bean)));
	}

	public Object get(String key) {
		return wrap(json.get(key));
	}

	public String getString(String key) {
		return json.getString(key);
	}

	public int getInt(String key) {
		return json.getInt(key);
	}

	public boolean getBoolean(String key) {
		return json.getBoolean(key);
	}

	public JSONObject getJSONObject(String key) {
		return of(json.getJSONObject(key));
	}

	public JSONArray getJSONArray(String key) {
		return JSONArray.of(json.getJSONArray(key));
	}

	public JSONObject optJSONObject(String key) {
		return of(json.optJSONObject(key));
	}

	public JSONArray optJSONArray(String key) {
		return JSONArray.of(json.optJSONArray(key));
	}

	public String optString(String key) {
		return json.optString(key);
	}

	public String optString(String key, String defaultValue) {
		return json.optString(key, defaultValue);
	}

	public boolean optBoolean(String key) {
		return json.optBoolean(key);
	}

	public int optInt(String key) {
		return json.optInt(key);
	}

	public boolean has(String key) {
		return json.has(key);
	}

	public boolean isNullObject() {
		return json.isNullObject();
	}

	public Iterator<?> keys() {
		return json.keys();
	}

	/** Puts the value in place of the key's old one (json-lib 1.1 itself would gather both in an array). */
	public JSONObject put(String key, Object value) {
		json.remove(key);
		json.put(key, unwrap(value));
		return this;
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
