package quararix.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.jetty.server.Server;

/** Starts the stand-in host once per test run (in-memory H2, any free port) and swaps its content per test. */
public class HostTestSupport {
	private static Server server;

	public static String baseUrl() {
		// load must run first, since server is null until then. The server is started on port 0,
		// so this reads the port it actually bound.
		return "http://127.0.0.1:" + server.getURI().getPort();
	}

	/** Wires the module on first use; later calls load the new content into the running host. Each call
	 * starts from empty offline tables and files. */
	public static synchronized void load(String content) throws Exception {
		File file = File.createTempFile("host-content", ".json");
		file.deleteOnExit();
		// Every apostrophe becomes a double quote, so tests can write JSON without escapes. This
		// means the content cannot hold a literal apostrophe.
		Files.write(file.toPath(), content.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
		if (server == null) {
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the whole JVM. Rows from
			// earlier tests therefore survive and are deleted below.
			Host.wire("jdbc:h2:mem:offline-test;DB_CLOSE_DELAY=-1", file);
			server = Host.start(0);
		} else {
			HostContent.load(file);
			// Reloaded so the tree reflects the newly loaded catalog.
			Host.catalogTree.load();
		}
		try (java.sql.Connection conn = Host.daoModule.getConnection(); java.sql.Statement stat = conn.createStatement()) {
			// Runs on every call, including the first, so each test starts from empty offline
			// tables.
			for (String table : new String[] { "t_offline_params", "t_offline_publishpack", "t_fileresource" })
				stat.executeUpdate("delete from " + table);
		}
	}

	public static class Answer {
		public int status;
		public Map<String, String> headers = new HashMap<String, String>();
		public byte[] body;
	}

	public static Answer get(String pathAndQuery) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + pathAndQuery).openConnection();
		Answer answer = new Answer();
		answer.status = connection.getResponseCode();
		// HttpURLConnection lists the status line under a null key, so that key is skipped.
		for (String name : connection.getHeaderFields().keySet())
			if (name != null)
				answer.headers.put(name, connection.getHeaderField(name));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// getInputStream throws for error statuses, so those are read from the error stream. That
		// stream can be null when there is no body.
		try (InputStream in = answer.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			if (in != null)
				in.transferTo(out);
		}
		answer.body = out.toByteArray();
		return answer;
	}

	/** The entries of a zip package as UTF-8 text by name. */
	public static Map<String, String> unzip(byte[] zip) throws IOException {
		Map<String, String> entries = new HashMap<String, String>();
		try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
			// An entry name that repeats keeps only the last entry's text.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;)
				entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		return entries;
	}

	/** The recorded answers of an offline_rmis.js, with its keys URL-decoded, as one JSON text. */
	public static String rmis(String offlineRmisJs) throws IOException {
		// URLDecoder turns '+' into a space. Escaping '+' first keeps literal pluses, e.g. "a+b"
		// decodes to "a+b", not "a b".
		return java.net.URLDecoder.decode(offlineRmisJs.replace("+", "%2B"), "UTF-8");
	}
}
