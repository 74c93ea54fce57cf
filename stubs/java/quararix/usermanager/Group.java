/* Stand-in for the BI server's user group: its sub-groups come from the host content's "groups". */
package quararix.usermanager;

import java.util.ArrayList;
import java.util.List;

import quararix.host.HostContent;
import quararix.net.sf.json.JSONObject;

public class Group {
	private final String id;

	public Group(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public List<Group> getSubGroups() {
		List<Group> subGroups = new ArrayList<Group>();
		for (JSONObject group : HostContent.list("groups"))
			if (id.equals(group.optString("parent", null)))
				subGroups.add(new Group(group.getString("id")));
		return subGroups;
	}
}
