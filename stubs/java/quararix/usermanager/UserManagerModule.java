/* Stand-in for the BI server's user manager: users of the host content's "users", the default user being
 * "currentUser". */
package quararix.usermanager;

import quararix.host.HostContent;
import quararix.net.sf.json.JSONObject;

public class UserManagerModule implements IUserManagerModule {
	private JSONObject find(String userId) {
		for (JSONObject user : HostContent.list("users"))
			if (user.getString("id").equals(userId))
				return user;
		return null;
	}

	public User getUser(String userId) {
		JSONObject user = find(userId);
		return user == null ? null : new User(userId, user.optString("name", userId));
	}

	public String getDefaultUserId() {
		return HostContent.value("currentUser");
	}

	public Group getDefaultDepartment(String userId) {
		JSONObject user = find(userId);
		String groupId = user == null ? null : user.optString("defaultDepartment", null);
		return groupId == null ? null : (Group) GroupDAO.getInstance().load(groupId);
	}
}
