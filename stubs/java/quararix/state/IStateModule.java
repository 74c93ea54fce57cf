/* Stand-in for the BI server's state module interface: the request, session and attributes of the running thread. */
package quararix.state;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.usermanager.User;

public interface IStateModule {
	HttpServletRequest getRequest();

	void setRequest(HttpServletRequest request);

	HttpSession getSession();

	void setSession(HttpSession session);

	Object getThreadAttribute(String name);

	void setThreadAttribute(String name, Object value);

	Object getSessionAttribute(String name);

	void setSessionAttribute(String name, Object value);

	User getCurrentUser();

	void doStartRequest(HttpServletRequest request);

	void doEndRequest(HttpServletRequest request);
}
