// Stand-in for the BI server's SystemConfig.
package quararix.repository;

import quararix.config.ISystemConfig;

public class SystemConfig implements ISystemConfig {
	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
