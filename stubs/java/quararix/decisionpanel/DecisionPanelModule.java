/* Stand-in for the BI server's decision panel module: hands out the macro service and, for OLAP, page
 * parameter objects built from the host content's "parameters". */
package quararix.decisionpanel;

import quararix.decisionpanel.moduleref.IDPModule;
import quararix.decisionpanel.moduleref.ModuleType;
import quararix.decisionpanel.parameter.OutputPageParameter;
import quararix.macro.IMacroService;
import quararix.macro.MacroService;

public class DecisionPanelModule {
	private static final DecisionPanelModule instance = new DecisionPanelModule();

	public static DecisionPanelModule getInstance() {
		return instance;
	}

	public IMacroService getMacroService() {
		return MacroService.getInstance();
	}

	public IDPModule getModuleProvider(ModuleType type) {
		return paramId -> new OutputPageParameter(paramId);
	}
}
