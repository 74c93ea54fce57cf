/* Stand-in for the BI server's state module: per-thread request, session and attributes; the current user is
 * the host content's "currentUser". */
package quararix.state;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.usermanager.User;
import quararix.usermanager.UserManagerModule;

public class StateModule implements IStateModule {
	private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	private final ThreadLocal<HttpSession> session = new ThreadLocal<HttpSession>();
	private final ThreadLocal<Map<String, Object>> attributes = ThreadLocal.withInitial(HashMap::new);
	private final UserManagerModule userManager;

	public StateModule(UserManagerModule userManager) {
		this.userManager = userManager;
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public void setRequest(HttpServletRequest request) {
		this.request.set(request);
	}

	public HttpSession getSession() {
		return session.get();
	}

	public void setSession(HttpSession session) {
		this.session.set(session);
	}

	public Object getThreadAttribute(String name) {
		return attributes.get().get(name);
	}

	public void setThreadAttribute(String name, Object value) {
		attributes.get().put(name, value);
	}

	public Object getSessionAttribute(String name) {
		return getSession().getAttribute(name);
	}

	public void setSessionAttribute(String name, Object value) {
		getSession().setAttribute(name, value);
	}

	public User getCurrentUser() {
		return userManager.getUser(userManager.getDefaultUserId());
	}

	public void doStartRequest(HttpServletRequest request) {
		setRequest(request);
		setSession(request.getSession(true));
	}

	/** Ends the thread's request: its request and session are let go. */
	public void doEndRequest(HttpServletRequest request) {
		this.request.remove();
		this.session.remove();
	}

	public void clearThreadAttributes() {
		attributes.remove();
	}
}
