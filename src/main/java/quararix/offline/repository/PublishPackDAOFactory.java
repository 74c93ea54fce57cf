/*
 * Holds the single publish-pack data-access instance, created when the class loads.
 */
package quararix.offline.repository;

public class PublishPackDAOFactory {
	private static final PublishPackDAO publishPackDAO = new PublishPackDAO();

	private PublishPackDAOFactory() {

	}

	public static PublishPackDAO getPublishPackDAO() {
		return publishPackDAO;
	}

}
