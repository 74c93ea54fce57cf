/* Stand-in host's web root: the files under vision/ that the server pages serve, from the classpath folder
 * "webroot"; a missing file gives an empty body. */
package quararix.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebRoot extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static void copy(String path, OutputStream out) throws IOException {
		InputStream in = WebRoot.class.getClassLoader().getResourceAsStream("webroot/" + path);
		if (in != null)
			try (InputStream file = in) {
				file.transferTo(out);
			}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? req.getServletPath() : req.getPathInfo();
		String type = getServletContext().getMimeType(path);
		if (type != null)
			resp.setContentType(type);
		copy(path.substring(1), resp.getOutputStream());
	}
}
