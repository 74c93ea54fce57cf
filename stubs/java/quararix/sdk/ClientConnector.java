/* Stand-in for the BI server's SDK connector: an HTTP client to the host's base URL. */
package quararix.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientConnector {
	private final String baseUrl;

	public ClientConnector(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/** GETs path?query from the host and copies the body to out; an error status fails. */
	public void download(String path, String query, OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path + (query.isEmpty() ? "" : "?" + query)).openConnection();
		try {
			if (connection.getResponseCode() >= 400)
				throw new IOException(connection.getResponseCode() + " " + path + "?" + query);
			try (InputStream in = connection.getInputStream()) {
				in.transferTo(out);
			}
		} finally {
			connection.disconnect();
		}
	}

	public void close() {
	}
}
