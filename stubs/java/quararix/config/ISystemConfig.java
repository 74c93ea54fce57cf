// Stand-in for the BI server's ISystemConfig.
package quararix.config;

public interface ISystemConfig {
	String getValue();
}
