// Stand-in for the BI server's UpgradeTask.
package quararix.repository;

import java.sql.Connection;

import quararix.util.DBType;

public abstract class UpgradeTask {
	public abstract boolean doUpgrade(Connection conn, DBType type);

	public abstract String getNewVersion();
}
