/* Stand-in for the BI server's ParameterPanelService: panels live in the session under their client id; the
 * public methods taking a panel id are the RMI calls the offline module records. */
package quararix.param;

import java.util.ArrayList;
import java.util.List;

import quararix.host.HostContent;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.oltp.FreeQueryModule;

public class ParameterPanelService {
	private static final ParameterPanelService instance = new ParameterPanelService();

	public static ParameterPanelService getInstance() {
		return instance;
	}

	public IParameterPanel getParameterPanel(String panelId) {
		return (IParameterPanel) FreeQueryModule.getInstance().getStateModule().getSessionAttribute(panelId);
	}

	public List<String> getRelatedOutputParameterIdList(String panelId, String paramId) {
		return getParameterPanel(panelId).getRelatedOutputParameterIdList(paramId);
	}

	public List<List<String>> getParamStandbyValue(String panelId, String paramId) {
		return ((ParameterPanel) getParameterPanel(panelId)).getStandbyValues(paramId);
	}

	public ArrayList<String> getParamDefaultValue(String panelId, String paramId) {
		return getParameterPanel(panelId).getParamDefaultValue(paramId);
	}

	public boolean setParamValue(String panelId, String paramId, String value, String displayValue) {
		getParameterPanel(panelId).setParameterValue(paramId, value, displayValue);
		return true;
	}

	/** The current user's remembered parameter values: "paramInfo" of the user in the host content, else none. */
	public JSONArray getUserParamInfo(String resId) {
		String userId = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getId();
		for (JSONObject user : HostContent.list("users"))
			if (user.getString("id").equals(userId))
				if (user.has("paramInfo"))
					return user.getJSONArray("paramInfo");
		return new JSONArray();
	}
}
