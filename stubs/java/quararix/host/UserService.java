/* Stand-in for the BI server's UserService: the current user's account is its entry of the host content's "users". */
package quararix.host;

import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;
import quararix.usermanager.User;

public class UserService {
	public JSONObject getMyAccountInfo() {
		User current = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		for (JSONObject user : HostContent.list("users"))
			if (user.getString("id").equals(current.getId()))
				return user;
		return null;
	}
}
