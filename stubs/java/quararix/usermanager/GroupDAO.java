/* Stand-in for the BI server's group DAO, reading the host content's "groups". */
package quararix.usermanager;

import quararix.host.HostContent;
import quararix.net.sf.json.JSONObject;

public class GroupDAO {
	private static final GroupDAO instance = new GroupDAO();

	public static GroupDAO getInstance() {
		return instance;
	}

	public Object load(String id) {
		for (JSONObject group : HostContent.list("groups"))
			if (group.getString("id").equals(id))
				return new Group(id);
		return null;
	}
}
