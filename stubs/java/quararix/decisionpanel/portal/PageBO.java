/* Stand-in for the BI server's page BO: a page of the host content's "pages" (params, theme, dashlets with id,
 * portlet, resId and attributes) with its parameter panel. A dashlet's content is <layout><portlet .../></layout>
 * with the portlet type, resource id and attributes as the portlet element's attributes. */
package quararix.decisionpanel.portal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import quararix.decisionpanel.parameter.OutputPageParameter;
import quararix.decisionpanel.portal.repository.Page;
import quararix.decisionpanel.portal.repository.PageDAO;
import quararix.host.HostContent;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.param.ParameterPanel;
import quararix.util.UUIDGenerator;

public class PageBO {
	public static class Dashlet implements IDashlet {
		private final String id;
		private final String content;

		Dashlet(JSONObject define) {
			this.id = define.getString("id");
			StringBuilder xml = new StringBuilder("<layout><portlet type=\"").append(define.getString("portlet"))
					.append("\" resId=\"").append(define.optString("resId", "")).append('"');
			JSONObject attributes = define.optJSONObject("attributes");
			for (Iterator<?> keys = attributes == null ? null : attributes.keys(); keys != null && keys.hasNext();) {
				String key = (String) keys.next();
				xml.append(' ').append(key).append("=\"").append(attributes.getString(key)).append('"');
			}
			this.content = xml.append("/></layout>").toString();
		}

		public String getId() {
			return id;
		}

		public String getContent() {
			return content;
		}
	}

	public static class PageParam implements IPageParam {
		private final JSONObject define;

		PageParam(JSONObject define) {
			this.define = define;
		}

		public String getId() {
			return define.getString("id");
		}

		public String getPublicParamId() {
			return define.optString("publicParamId", getId());
		}

		public boolean getPublic2() {
			return define.optBoolean("public");
		}
	}

	private final String clientId = UUIDGenerator.generate();
	private final Page page;
	private final JSONObject define;
	private final ParameterPanel parameterPanel;
	private final List<IDashlet> dashlets = new ArrayList<IDashlet>();
	private final List<IPageParam> params = new ArrayList<IPageParam>();

	public PageBO(String pageId) {
		this.page = (Page) PageDAO.getInstance().load(pageId);
		this.define = HostContent.get("pages", pageId) == null ? new JSONObject() : HostContent.get("pages", pageId);
		JSONArray dashletDefines = define.optJSONArray("dashlets");
		for (int i = 0; dashletDefines != null && i < dashletDefines.length(); i++)
			dashlets.add(new Dashlet(dashletDefines.getJSONObject(i)));
		JSONArray paramDefines = define.optJSONArray("params");
		for (int i = 0; paramDefines != null && i < paramDefines.length(); i++)
			params.add(new PageParam(paramDefines.getJSONObject(i)));
		if (params.isEmpty()) {
			parameterPanel = null;
		} else {
			parameterPanel = new ParameterPanel();
			for (IPageParam param : params)
				parameterPanel.addParameter(new OutputPageParameter(param.getId()));
		}
	}

	public String getClientId() {
		return clientId;
	}

	public IPage getPageInfo() {
		return page;
	}

	public JSONObject getDefine() {
		return define;
	}

	public List<IDashlet> getDashletInfo() {
		return dashlets;
	}

	public List<IPageParam> getParamList() {
		return params;
	}

	public ParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public String getParameterPanelId() {
		return parameterPanel == null ? null : parameterPanel.getClientId();
	}
}
