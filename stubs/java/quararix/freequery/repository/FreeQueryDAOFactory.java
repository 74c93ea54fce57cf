/* Stand-in for the BI server's query DAO factory. */
package quararix.freequery.repository;

public class FreeQueryDAOFactory {
	private static final ParameterDAO parameterDAO = new ParameterDAO();
	private static final FilesResourceDAO filesResourceDAO = new FilesResourceDAO();

	public static ParameterDAO getParameterDAO() {
		return parameterDAO;
	}

	public static FilesResourceDAO getFilesResourceDAO() {
		return filesResourceDAO;
	}
}
