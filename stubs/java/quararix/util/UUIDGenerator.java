/* Stand-in for the BI server's UUIDGenerator. */
package quararix.util;

import java.util.UUID;

public class UUIDGenerator {
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
