/* Stand-in for the BI server's StringUtil; language values come from quararix/util/language.properties. */
package quararix.util;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StringUtil {
	private static final Properties language = new Properties();

	static {
		try (InputStreamReader reader = new InputStreamReader(StringUtil.class.getResourceAsStream("language.properties"), "UTF-8")) {
			language.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static List<String> split(String str, String separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = str.indexOf(separator, start)) >= 0) {
			parts.add(str.substring(start, index));
			start = index + separator.length();
		}
		parts.add(str.substring(start));
		return parts;
	}

	public static String getLanguageValue(String key) {
		return language.getProperty(key, key);
	}
}
