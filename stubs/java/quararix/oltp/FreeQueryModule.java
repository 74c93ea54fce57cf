/* Stand-in for the BI server's query module: hands out the state module and the system settings. */
package quararix.oltp;

import quararix.config.SystemConfigService;
import quararix.state.IStateModule;

public class FreeQueryModule {
	private static final FreeQueryModule instance = new FreeQueryModule();

	private IStateModule stateModule;

	public static FreeQueryModule getInstance() {
		return instance;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public SystemConfigService getSystemConfigService() {
		return SystemConfigService.getInstance();
	}
}
