/* Stand-in for the BI server's macro service: the host content's "macros" (resId, scope, event, script) and
 * "commonMacros" (name to script). getMacroModules(clientId, resId, scope, event) gives the modules of resId for
 * the event whose scope, when they name one, is the given scope; modules without an event belong to the resource
 * as a whole (getMacroModulesByResId). */
package quararix.macro;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.host.HostContent;
import quararix.net.sf.json.JSONObject;

public class MacroService implements IMacroService {
	private static final MacroService instance = new MacroService();

	private final Map<String, String> associatedModules = new HashMap<String, String>();

	public static MacroService getInstance() {
		return instance;
	}

	private List<MacroModule> find(String resId, String scope, String event, boolean anyEvent) {
		List<MacroModule> modules = new ArrayList<MacroModule>();
		for (JSONObject define : HostContent.list("macros")) {
			String moduleEvent = define.optString("event", "");
			String moduleScope = define.optString("scope", null);
			if (!define.getString("resId").equals(resId) || (scope != null && moduleScope != null && !moduleScope.equals(scope)))
				continue;
			if (anyEvent ? moduleEvent.length() > 0 : moduleEvent.equals(event)) {
				MacroModule module = new MacroModule();
				module.setResId(resId);
				module.setEvent(moduleEvent);
				module.setScript(define.getString("script"));
				modules.add(module);
			}
		}
		return modules;
	}

	public List<MacroModule> getMacroModules(String clientId, String resId, String scope, String event) {
		return find(resId, scope, event, false);
	}

	public List<MacroModule> getMacroModulesByResId(String resId) {
		return find(resId, null, "", false);
	}

	public List<MacroModule> getMacroModulesWithAllEvents(String clientId, String resId) {
		return find(resId, null, null, true);
	}

	public String findCommonModule(String resId, String name, String type) {
		return HostContent.section("commonMacros").optString(name, null);
	}

	public synchronized void addAssociatedModule(String clientId, String pageId) {
		associatedModules.put(clientId, pageId);
	}

	public synchronized void removeAssociatedModule(String clientId) {
		associatedModules.remove(clientId);
	}
}
