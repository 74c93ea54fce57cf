/* Stand-in host's filter binding the state module to each incoming request. */
package quararix.host;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class StateFilter implements Filter {
	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		Host.stateModule.clearThreadAttributes();
		Host.stateModule.doStartRequest((HttpServletRequest) request);
		try {
			chain.doFilter(request, response);
		} finally {
			Host.stateModule.doEndRequest((HttpServletRequest) request);
			Host.stateModule.clearThreadAttributes();
		}
	}

	public void destroy() {
	}
}
