/* Stand-in for the BI server's UrlLinkService: a URL resource's link is its "url" in the host content's "reports". */
package quararix.host;

import quararix.net.sf.json.JSONObject;

public class UrlLinkService {
	public String getURLLink(String resId) {
		JSONObject define = HostContent.get("reports", resId);
		return define == null ? null : define.optString("url", null);
	}
}
