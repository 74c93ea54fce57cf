package quararix.offline.impl.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.param.IParameterPanel;

/**
 * What the handlers of one resource share while it is exported: the dashlet holding it, its id and
 * client id, its parameter panel, the pages it relates to and free attributes.
 */
public class OfflineHandlerStatus {
	/**
	 * Fixed for the life of the status. id and clientId have setters and may be reassigned after
	 * construction.
	 */
	private final String dashletId;
	private String id;
	private String clientId;
	private IParameterPanel parameterPanel;
	/**
	 * Handed out live by getRelationPageList, so callers that add to it change this status. Adding
	 * the same page twice keeps both entries.
	 */
	private final List<String> relationPageList = new ArrayList<String>();
	/**
	 * Returned live, so an attribute one handler puts here is seen by every handler that shares
	 * this status.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	public OfflineHandlerStatus(String dashletId, String id, String clientId) {
		this.dashletId = dashletId;
		this.id = id;
		this.clientId = clientId;
	}

	public String getDashletId() {
		return dashletId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public void setParameterPanel(IParameterPanel parameterPanel) {
		this.parameterPanel = parameterPanel;
	}

	public List<String> getRelationPageList() {
		return relationPageList;
	}

	public void addRelationPage(String pageId) {
		relationPageList.add(pageId);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}
}
