/* Stand-in for the BI server's macro service interface. */
package quararix.macro;

import java.util.List;

public interface IMacroService {
	List<MacroModule> getMacroModules(String clientId, String resId, String scope, String event);

	List<MacroModule> getMacroModulesByResId(String resId);

	List<MacroModule> getMacroModulesWithAllEvents(String clientId, String resId);
}
