/* Stand-in for the BI server's OfflineResources: what a page render tells the offline module about the page's
 * dashlets, filled by the stand-in ipadright.jsp. */
package quararix.decisionpanel.portal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineResources {
	private final List<String> simpleReportClientIds = new ArrayList<String>();
	private final List<String> olapQueryIds = new ArrayList<String>();
	private final List<String> dashboardClientIds = new ArrayList<String>();
	private final List<String> urlResIds = new ArrayList<String>();
	private final List<String> freeReportResIds = new ArrayList<String>();
	private final List<String> nonSystemResIds = new ArrayList<String>();
	private final List<String> parameterClientIds = new ArrayList<String>();
	private final Map<String, String> dashletMap = new HashMap<String, String>();
	private final Map<String, String> queryIDTypeMap = new HashMap<String, String>();
	private PageBO pageBO;
	private String pageId;

	public List<String> getSimpleReportClientIds() {
		return simpleReportClientIds;
	}

	public List<String> getOlapQueryIds() {
		return olapQueryIds;
	}

	public List<String> getDashboardClientIds() {
		return dashboardClientIds;
	}

	public List<String> getUrlResIds() {
		return urlResIds;
	}

	public List<String> getFreeReportResIds() {
		return freeReportResIds;
	}

	public List<String> getNonSystemResIds() {
		return nonSystemResIds;
	}

	public List<String> getParameterClientIds() {
		return parameterClientIds;
	}

	@SuppressWarnings("rawtypes")
	public Map getDashletMap() {
		return dashletMap;
	}

	@SuppressWarnings("rawtypes")
	public Map getQueryIDTypeMap() {
		return queryIDTypeMap;
	}

	public PageBO getPageBO() {
		return pageBO;
	}

	public void setPageBO(PageBO pageBO) {
		this.pageBO = pageBO;
		this.pageId = pageBO.getPageInfo().getId();
	}

	public String getPageId() {
		return pageId;
	}

	public String getPageClientId() {
		return pageBO.getClientId();
	}
}
