/*
 * Runs the host's upgrade chain on an in-memory H2 database and checks that both offline tables
 * exist. A row is then inserted, UpgradeTask_New is run directly and the chain is run again, and
 * the row must still be there.
 */
package quararix.offline.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import quararix.host.Host;
import quararix.repository.UpgradeHelper;

public class UpgradeTaskTest {
	@Test
	public void upgradeChainCreatesBothTablesAndLeavesThemOnASecondRun() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive until the JVM exits, so any
		// later connection to this URL sees these tables.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:upgrade-test;DB_CLOSE_DELAY=-1", "sa", "");
				Statement stat = conn.createStatement()) {
			Host.upgrade(conn);
			assertTrue(UpgradeHelper.isTableExists(conn, "t_offline_params"));
			assertTrue(UpgradeHelper.isTableExists(conn, "t_offline_publishpack"));
			stat.executeUpdate("insert into t_offline_params (c_id, c_pageid, c_paramid, c_values) values ('1', 'P', 'X', '{}')");
			assertTrue(new UpgradeTask_New().doUpgrade(conn, quararix.util.DBType.H2));
			Host.upgrade(conn);
			try (ResultSet rows = stat.executeQuery("select count(*) from t_offline_params")) {
				rows.next();
				assertEquals(1, rows.getInt(1));
			}
		}
	}
}
