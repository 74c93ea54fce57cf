/*
 * Holds the single data-access instance for offline parameters, created when the class loads.
 */
package quararix.offline.repository;

public class OfflineParamDAOFactory {
	private static final OfflineParamDAO offlineParamsDAO = new OfflineParamDAO();

	private OfflineParamDAOFactory() {

	}

	public static OfflineParamDAO getOfflineParamsDAO() {
		return offlineParamsDAO;
	}

}
