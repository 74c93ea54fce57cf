// Stand-in for the BI server's StringClobType.
package quararix.repository;

import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public class StringClobType {
	public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
		if (value == null)
			st.setNull(index, Types.CLOB);
		else if (value instanceof InputStream)
			st.setBinaryStream(index, (InputStream) value);
		else
			st.setString(index, value.toString());
	}
}
