/* Stand-in host's start: wires the module on an H2 database and serves it.
 * Settings (system properties): host.content (the content file, required), host.port (default 8080),
 * host.db (JDBC URL, default an H2 file under target/). */
package quararix.host;

import java.io.File;

public class Launcher {
	public static void main(String[] args) throws Exception {
		Host.wire(System.getProperty("host.db", "jdbc:h2:./target/host-db"), new File(System.getProperty("host.content")));
		Host.start(Integer.getInteger("host.port", 8080)).join();
	}
}
