/*
 * Creates the publish-pack table if the database does not have it yet. Its column definitions are
 * turned into dialect-specific SQL by the helper and run through one statement. A SQL failure is
 * logged and reported as false. Otherwise the task reports true, even when the table already
 * existed. Its target version is "0.0.2".
 */
package quararix.offline.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_1 extends UpgradeTask {
	private static final Logger logger = Logger.getLogger(UpgradeTask_0_0_1.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		String sql = null;
		try {
			// t_offline_publishpack
			if (!UpgradeHelper.isTableExists(conn, "t_offline_publishpack")) {
				stat = conn.createStatement();
				// Columns, their types and their flags are passed as parallel arrays, so keep them
				// equal in length and in column order. The last array names the key column c_id.
				sql = UpgradeHelper.getCreateSQL(type, "t_offline_publishpack", new String[] { "c_id", "c_targetid", "c_targettype", "c_fileid", "c_taskid", "c_creattime" }, new ValueType[] { ValueType.STRING, ValueType.STRING,
						ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.DATETIME }, new boolean[] { false, false, false, false, false, false }, new String[] { "c_id" });
				stat.executeUpdate(sql);
			}

		} catch (SQLException e) {
			logger.error("upgrade failed", e);
			// False reports the failed upgrade to the caller. The exception is not rethrown.
			return false;
		} finally {
			try {
				// Any failure on close is ignored, including when no statement was created because
				// the table already existed.
				stat.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.2";
	}
}
