/* Stand-in for the BI server's Framework: holds the servlet context the host runs in. */
package quararix.framework;

public class Framework {
	private static final Framework instance = new Framework();

	private Object servletContext;

	public static Framework getInstance() {
		return instance;
	}

	public Object getServletContext() {
		return servletContext;
	}

	public void setServletContext(Object servletContext) {
		this.servletContext = servletContext;
	}
}
