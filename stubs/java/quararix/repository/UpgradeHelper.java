// Stand-in for the BI server's UpgradeHelper.
package quararix.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeHelper {
	/** H2 keeps unquoted names in upper case, so names are compared ignoring case. */
	public static boolean isTableExists(Connection conn, String table) throws SQLException {
		try (ResultSet rs = conn.getMetaData().getTables(null, null, null, new String[] { "TABLE" })) {
			while (rs.next()) {
				if (table.equalsIgnoreCase(rs.getString("TABLE_NAME")))
					return true;
			}
		}
		return false;
	}

	public static String getCreateSQL(DBType type, String table, String[] columns, ValueType[] types, boolean[] nullable, String[] primaryKeys) {
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			sb.append(columns[i]).append(' ').append(sqlType(types[i]));
			if (!nullable[i])
				sb.append(" NOT NULL");
			sb.append(", ");
		}
		sb.append("PRIMARY KEY (").append(String.join(", ", primaryKeys)).append("))");
		return sb.toString();
	}

	private static String sqlType(ValueType t) {
		switch (t) {
		case DATETIME: return "TIMESTAMP";
		case ASCII: return "CLOB";
		default: return "VARCHAR(255)";
		}
	}
}
