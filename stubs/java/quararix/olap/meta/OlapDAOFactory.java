/* Stand-in for the BI server's OLAP DAO factory: OLAP parameters are the host content's "parameters" with a cube. */
package quararix.olap.meta;

import quararix.host.HostContent;
import quararix.net.sf.json.JSONObject;

public class OlapDAOFactory {
	public static class OlapParameterDAO {
		public Object load(String id) {
			JSONObject define = HostContent.get("parameters", id);
			return define == null ? null : new OlapParameter(define.optString("cube", null));
		}
	}

	private static final OlapParameterDAO olapParameterDAO = new OlapParameterDAO();

	public static OlapParameterDAO getOlapParameterDAO() {
		return olapParameterDAO;
	}
}
