/* Stand-in for the BI server's gbk.jsp: serves vision/<path> files of the stand-in web root as text, and
 * locates resources of that name in every jar (resourceLocator). */
package quararix;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.host.WebRoot;

public class GbkJsp extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final ResourceLocator resourceLocator = new ResourceLocator();

	public static class ResourceLocator {
		public List<InputStream> getAllResourceAsStream(String path) throws IOException {
			List<InputStream> streams = new ArrayList<InputStream>();
			Enumeration<URL> urls = GbkJsp.class.getClassLoader().getResources(path.startsWith("/") ? path.substring(1) : path);
			while (urls.hasMoreElements())
				streams.add(urls.nextElement().openStream());
			return streams;
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String name = req.getParameter("name");
		resp.setContentType("text/javascript;charset=UTF-8");
		WebRoot.copy(name.substring(name.indexOf('/') + 1), resp.getOutputStream());
	}
}
