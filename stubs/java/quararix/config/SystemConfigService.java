/* Stand-in for the BI server's system settings: the host content's "settings" object. */
package quararix.config;

import quararix.host.HostContent;
import quararix.repository.SystemConfig;

public class SystemConfigService {
	private static final SystemConfigService instance = new SystemConfigService();

	public static SystemConfigService getInstance() {
		return instance;
	}

	public SystemConfig getSystemConfig(String name) {
		String value = getValue(name);
		if (value == null)
			return null;
		SystemConfig config = new SystemConfig();
		config.setName(name);
		config.setValue(value);
		return config;
	}

	public String getValue(String name) {
		return HostContent.section("settings").optString(name, null);
	}
}
