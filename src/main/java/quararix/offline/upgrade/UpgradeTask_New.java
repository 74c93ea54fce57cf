/*
 * Creates the offline parameter table if it is missing, building dialect-specific SQL from column
 * arrays and running it once. A SQL error is logged and returns false. Otherwise it returns true,
 * also when nothing had to be created. Its target version is "0.0.1".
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

public class UpgradeTask_New extends UpgradeTask {
	private static final Logger logger = Logger.getLogger(UpgradeTask_New.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		String sql = null;
		try {
			// t_offline_params
			if (!UpgradeHelper.isTableExists(conn, "t_offline_params")) {
				stat = conn.createStatement();
				// The arrays match by position: c_values is the only ASCII column, and
				// c_applyrange is the only column with a true flag.
				sql = UpgradeHelper.getCreateSQL(type, "t_offline_params",
						new String[] { "c_id", "c_pageid", "c_paramid", "c_applyrange", "c_values" },
						new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII },
						new boolean[] { false, false, false, true, false },
						new String[] { "c_id" });
				stat.executeUpdate(sql);
			}

		} catch (SQLException e) {
			logger.error("upgrade failed", e);
			// The failure is only logged, and the upgrade reports false instead of throwing.
			return false;
		} finally {
			try {
				// The empty catch swallows any close error, including when the statement was never
				// created.
				stat.close();
			} catch (Exception e) {
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.1";
	}
}
