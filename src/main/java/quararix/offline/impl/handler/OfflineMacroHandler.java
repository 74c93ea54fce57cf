/*
 * Scans a macro script line by line and acts on directives embedded in its comments, so the
 * offline package gets the resources, rmi results, related pages and portlets the macro would use.
 * Single-line directives download resources, recurse into common macro modules, call rmi, add
 * portlets or record related pages. offline_script blocks run as JavaScript in Rhino. Both can use
 * ${...} variables resolved from the status, and rmi arguments can reference earlier rmi results
 * by #index or #alias paths.
 */
package quararix.offline.impl.handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import quararix.catalogtree.ICatalogElement;
import quararix.macro.IMacroModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.OfflineModule;
import quararix.param.IParameter;

public class OfflineMacroHandler {
	private final OfflineHandler offlineHandler;
	/**
	 * Set to true whenever a ${param.name} variable is resolved; only the setter clears it.
	 */
	private boolean useParams;
	
	public OfflineMacroHandler(OfflineHandler offlineHandler) {
		this.offlineHandler = offlineHandler;
	}

	public void process(IMacroModule module, OfflineHandlerStatus status) throws IOException, ServletException {
		process(module.getScript(), status);
	}
	/**
	 * rmi results live per call of this method, so a common module reached through utility_macro
	 * starts with empty result lists of its own.
	 */
	private void process(String script, OfflineHandlerStatus status) throws IOException, ServletException {
		List<String> rmiResults = new ArrayList<String>();
		Map<String, String> rmiResultsMap = new HashMap<String, String>();
		
		BufferedReader reader = new BufferedReader(new StringReader(script));
		String line;
		while (null != (line = reader.readLine())) {
			line = line.trim();
			if (line.startsWith("//@quararix.")) {
				line = line.substring("//@quararix.".length());
				int index = line.indexOf(':');
				// The command is the text between the prefix and the first colon; the argument is
				// everything after it.
				String cmd = line.substring(0, index);
				if (cmd.equals("resource") || cmd.equals("static_resource")) {
					String res = line.substring(index + 1);
					offlineHandler.downloadResource(res);
				} else if (cmd.equals("gbk_resource") || cmd.equals("dynamic_resource")) {
					String res = line.substring(index + 1);
					offlineHandler.downloadGBKResource(res);
				} else if (cmd.equals("utility_macro")) {
					String res = line.substring(index + 1);
					String macro = offlineHandler.rmi("MacroService", "findCommonModule", new Object[] { status.getId(), res, "ClientSide" });
					JSONObject macroResult = JSONObject.fromString(macro);
					process(macroResult.getString("result"), status);
				} else if(cmd.startsWith("rmi")) {
					// Example: rmi#r1:Svc.load("a","${id}") gives service Svc, method load,
					// arguments "a","${id}" (the last character is taken as the closing bracket)
					// and alias r1. Without a # suffix, the result goes under lastRmi, replacing
					// the previous unaliased one.
					String resultAlias = "lastRmi";
					int serviceIndex = line.indexOf('.', index);
					int bracketIndex = line.indexOf('(', serviceIndex);
					String serviceName = line.substring(index + 1, serviceIndex);
					String methodName = line.substring(serviceIndex + 1, bracketIndex);
					String paramsStr = line.substring(bracketIndex + 1, line.length() - 1);
					int aliasStart = cmd.indexOf('#');
					if (aliasStart > 0) {
						resultAlias = cmd.substring(aliasStart + 1);
					}
					JSONArray params = processParams(paramsStr, status, rmiResults, rmiResultsMap);
					String result = offlineHandler.rmi(serviceName, methodName, params);
					// Each result is stored by position for #0-style references and by alias for
					// #name references.
					rmiResults.add(result);
					rmiResultsMap.put(resultAlias, result);
				}else if (cmd.equals("add_portlet")) {
					// The argument is parsed as a JSON array by wrapping it in brackets; its first
					// element is the portlet id.
					JSONArray params = JSONArray.fromString("[" + line.substring(index + 1) + "]");
					addPortlet(params, status);
				}else {//openOtherPage：把钻取跳转到的报表页面记为关联页面
					if(cmd.equals("openOtherPage")){
						String pageId = line.substring(index+1);
						pageId = pageId.replaceAll("\"","");
						status.addRelationPage(pageId);
					}
				}
			} else if (line.startsWith("/*@quararix.offline_script:")) {
				StringBuilder buff = new StringBuilder();
				// Prepends a JavaScript rmi function that calls offlineHandler.rmi and evaluates
				// the returned JSON text into an object.
				buff.append("function rmi(className, methodName, params) {var ret = offlineHandler.rmi(className, methodName, params); return eval('(' + ret + ')');}");
				while (null!=(line=reader.readLine()) && !line.trim().equals("*/")) {
					buff.append(line).append("\n");
				}
				// quoteReplacement keeps $ and backslashes in resolved values literal, and a null
				// value becomes the text null.
				String effectiveScript = Pattern.compile("\\$\\{([^}]*)\\}").matcher(buff.toString())
						.replaceAll(variable -> Matcher.quoteReplacement(String.valueOf(replaceParamVariable(status, variable.group(1)))));
				// The Rhino context is exited in finally even when the script throws; the scope
				// exposes this handler, the offline handler and a logger as constants.
				Context cx = ContextFactory.getGlobal().enterContext();
				try {
					Scriptable scope = cx.initStandardObjects(new ImporterTopLevel(cx));
					ScriptableObject.putConstProperty(scope, "macroHandler", Context.javaToJS(this, scope));
					ScriptableObject.putConstProperty(scope, "offlineHandler", Context.javaToJS(offlineHandler, scope));
					ScriptableObject.putConstProperty(scope, "log", Context.javaToJS(Logger.getLogger(getClass()), scope));
					cx.evaluateString(scope, effectiveScript, "OfflineScript", 1, null);
				} finally {
					Context.exit();
				}
			}
		}
		reader.close();
	}
	private JSONArray processParams(String paramsStr, OfflineHandlerStatus status, List<String> rmiResults, Map<String, String> rmiResultsMap) {
		JSONArray json = JSONArray.fromString("[" + paramsStr + "]");
		processJson(json, status, rmiResults, rmiResultsMap);
		return json;
	}
	private void processJson(JSONArray json, OfflineHandlerStatus status, List<String> rmiResults, Map<String, String> rmiResultsMap) {
		// Rewrites string elements in place and recurses into nested arrays; other values are left
		// untouched.
		for (int i = 0; i < json.length(); i++) {
			Object value = json.get(i);
			if (value instanceof JSONArray) {
				processJson((JSONArray) value, status, rmiResults, rmiResultsMap);
			} else if (value instanceof String) {
				String str = (String) value;
				int prev = 0;
				int index = str.indexOf("${");
				int endIndex;
				StringBuilder buff = new StringBuilder();
				// Copies the text between variables and swaps each ${item} for its resolved value;
				// buff stays empty when no variable is found, so the string is kept.
				while (index >= 0) {
					buff.append(str, prev, index);
					index += "${".length();
					endIndex = str.indexOf('}', index);
					String item = str.substring(index, endIndex);
					buff.append(replaceParamVariable(status, item));
					index = str.indexOf("${", index);
					prev = endIndex + 1;
				}
				if (buff.length() > 0) {
					buff.append(str, prev, str.length());
					str = buff.toString();
				}
				// 这里实现了通过 #0 或者是 #result或者是#displayValue1 直接取参数的值
				index = str.indexOf("#");
				JSONObject targetObj = null;
				if (index >= 0) {
					// The part before the first dot, with # removed, picks the result: a number
					// below the result count indexes rmiResults, and anything else falls to the
					// alias map through the MAX_VALUE default. Middle parts step into nested
					// objects of that result's result field, and the last names the replacing
					// string; for example, #r1.data.name becomes result.data.name of alias r1.
					String[] objs = str.split("\\.");
					for (int pointer = 0; pointer < objs.length; pointer++) {
						if (pointer == 0) {
							String rmiResultMark = objs[pointer].replace('#',' ').trim();
							int num = Integer.MAX_VALUE; 
							try{
								num = Integer.parseInt(rmiResultMark);
							}catch(Exception e){
							}
							if(rmiResults.size()>num){
								targetObj = JSONObject.fromString(rmiResults.get(num)).getJSONObject("result");
							}else if(rmiResultsMap.containsKey(rmiResultMark)){
								targetObj = JSONObject.fromString(rmiResultsMap.get(rmiResultMark)).getJSONObject("result");
							}
						} else if (pointer==objs.length-1) {
							str = targetObj.getString(objs[pointer]);
						} else {
							targetObj = targetObj.getJSONObject(objs[pointer]);
						}
						if (targetObj==null) break;
					}
				}
				json.put(i, str);
			}
		}
	}
	private String replaceParamVariable(OfflineHandlerStatus status, String item) {
		// param.<name> is matched by parameter name, not id. paramPanelId without a panel, unknown
		// names and unmatched parameters all return the item text, so ${foo} becomes foo.
		if (item.equals("id")) {
			return status.getId();
		} else if (item.equals("clientId")) {
			return status.getClientId();
		} else if (item.equals("pageId")) {
			return offlineHandler.pageId;
		} else if (item.equals("paramPanelId") && status.getParameterPanel() != null) {
			return status.getParameterPanel().getClientId();
		} else if(item.startsWith("param.")) {
			useParams = true;
			String name = item.substring("param.".length());
			if(status.getParameterPanel()!=null) {
				for (IParameter param : status.getParameterPanel().getParams().values()) {
					if (param.getName().equals(name)) {
						return param.getValue();
					}
				}
			}
		}
		return item;
	}
	public boolean isUseParams() {
		return useParams;
	}
	public void setUseParams(boolean useParams) {
		this.useParams = useParams;
	}
	private void addPortlet(JSONArray params, OfflineHandlerStatus status) throws ServletException, IOException {
		// Runs a whole handler lifecycle for the portlet with a fresh status built from the
		// dashlet and portlet ids; a portlet id already in the default rmi map is skipped.
		String portletId = params.getString(0);
		if(offlineHandler.generator.json_offline_rmis_map.getJSONObject("default").has(portletId)) {
			return;
		}
		offlineHandler.downloadGBKResource("js/bof/decisionpanel/Portal/Dashlet/Dashlet.html");
		offlineHandler.rmi("DPPortalService", "getTempId");
		offlineHandler.rmi("CatalogService", "isCatalogElementAccessible", new Object[] { portletId, "REF" });
		ICatalogElement element = OfflineModule.getInstance().getCatalogTreeModule().getCatalogElementById(portletId);
		OfflineHandler newHandler = null;
		// The catalog element type picks the handler; Dashboard and DashboardMap share one, and
		// any other type is only logged.
		if("SIMPLE_REPORT".equals(element.getType())) {
			newHandler = new OltpOfflineHandler(offlineHandler.generator);
		} else if("Dashboard".equals(element.getType()) || "DashboardMap".equals(element.getType())) {
			newHandler = new DashboardOfflineHandler(offlineHandler.generator);
		} else if("FREE_REPORT".equals(element.getType())) {
			newHandler = new FreeReportOfflineHandler(offlineHandler.generator);
		} else if("OLAP_REPORT".equals(element.getType())) {
			newHandler = new OlapOfflineHandler(offlineHandler.generator);
		}
		if(null!=newHandler) {
			// The new handler gets the current values of this status's parameter panel before
			// init.
			newHandler.jumpParamValues = offlineHandler.getCurrentParameterValues(status.getParameterPanel());
			newHandler.init(offlineHandler.pageId, offlineHandler.offlineOutputStream);
			OfflineHandlerStatus newStatus = new OfflineHandlerStatus(status.getDashletId(), portletId, null);
			newHandler.open(newStatus);
			newHandler.process(newStatus);
			newHandler.close(newStatus);
			newHandler.destroy();
		}else{
			Logger.getLogger(getClass()).error("Unsupport:"+element.getType());
		}
	}
}
