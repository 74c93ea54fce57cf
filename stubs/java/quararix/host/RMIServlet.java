/* Stand-in for the BI server's RMIServlet: calls the stand-in service named by the request attributes className,
 * methodName and params (a JSON array) and answers {"retCode":0,"result":...}; a call no stand-in service holds
 * answers a null result. */
package quararix.host;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

public class RMIServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	public static final Map<String, Object> services = new HashMap<String, Object>();

	private static Object convert(Object value, Class<?> type) {
		if (value == null || type.isInstance(value))
			return value;
		if (type == String.class)
			return value.toString();
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(value.toString());
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(value.toString());
		return value;
	}

	static Object call(String className, String methodName, JSONArray params) throws Exception {
		Object service = services.get(className);
		if (service != null)
			for (Method method : service.getClass().getMethods())
				if (method.getName().equals(methodName) && method.getParameterCount() == params.length()) {
					Object[] args = new Object[params.length()];
					for (int i = 0; i < args.length; i++)
						args[i] = convert(params.get(i), method.getParameterTypes()[i]);
					return method.invoke(service, args);
				}
		return null;
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String answer;
		try {
			JSONArray params = JSONArray.fromString((String) req.getAttribute("params"));
			Object result = call((String) req.getAttribute("className"), (String) req.getAttribute("methodName"), params);
			answer = result == null ? "{\"retCode\":0,\"result\":null}" : new JSONObject().put("retCode", 0).put("result", result).toString();
		} catch (Exception e) {
			log("RMI " + req.getAttribute("className") + "." + req.getAttribute("methodName"), e);
			answer = "{\"retCode\":1,\"result\":null}";
		}
		resp.setContentType("text/plain;charset=UTF-8");
		resp.getOutputStream().write(answer.getBytes("UTF-8"));
	}
}
