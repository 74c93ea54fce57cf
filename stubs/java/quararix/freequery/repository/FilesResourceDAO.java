/* Stand-in for the BI server's files-resource DAO: rows of the host's t_fileresource table. */
package quararix.freequery.repository;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import quararix.repository.HibernateUtil;

public class FilesResourceDAO {
	@SuppressWarnings("deprecation")
	public void deleteById(String id) {
		try (PreparedStatement stat = HibernateUtil.currentSession().connection().prepareStatement("delete from t_fileresource where c_id = ?")) {
			stat.setString(1, id);
			stat.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
