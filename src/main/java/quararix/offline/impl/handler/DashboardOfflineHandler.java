/*
 * Captures a dashboard page for offline use. open() downloads the dashboard's scripts and an
 * image. When the status has no client id yet, it renders Chart.jsp in-process, extracts the
 * client id from the HTML and stores the HTML and the parameter panel id in a new per-client RMI
 * record. It then restores whichever record was current before. process() needs that client id and
 * replays the dashboard's service calls through rmi(): defaults, function values, macro modules,
 * chart theme, colours, map and data. A parameter-panel callback repeats options, macros and chart
 * data after a parameter change.
 */
package quararix.offline.impl.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequestWrapper;

import quararix.chart.define.ChartDefine;
import quararix.config.SystemConfigService;
import quararix.decisionpanel.DecisionPanelModule;
import quararix.decisionpanel.dashboard.DashboardBO;
import quararix.fake.FakeHttpResponse;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.net.sf.json.JSONObject;
import quararix.offline.IOfflineOutputStream;
import quararix.offline.impl.OfflineGenerator;
import quararix.offline.impl.OfflineRmiCallback;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;

/**
 * 驾驶舱离线.
 */
public class DashboardOfflineHandler extends OfflineHandler {

	/**
	 * Constructor.
	 * 
	 * @param generator
	 *            OfflineGenerator
	 */
	public DashboardOfflineHandler(OfflineGenerator generator) {
		super(generator);
	}

	@Override
	public void open(OfflineHandlerStatus status) throws ServletException,
			IOException {
		downloadGBKResources(new String[] { "js/quararix/ChartType.js",
				"js/quararix/ChartTypeTemplates.js",
				"template/decisionpanel/dashboard/DashboardForms.template",
				"js/bof/reportcomment/CommentForDashboardHandler.js",
				"js/bof/macro/MeterReportMacroExecutor.js",
				"js/bof/macro/ChartMacroExecutor.js",
				"js/quararix/chartsetting/shortcut/PreviewDataButton.js",
                "js/thirdparty/highcharts/highcharts.js",
                "js/thirdparty/highcharts/highcharts_more.js",
                "js/thirdparty/highcharts/map/highmap.js",
                "js/thirdparty/highcharts/map/highmapEx.js",
                "js/quararix/map/MapView.js",
                "js/quararix/map/QuararixMap.js",
                "js/quararix/map/MapTypeTemplates.js",
                "js/quararix/map/ChartView.js"
		});
		downloadResource("themes/default/images/changeChartType.gif");
		// The render and client id setup run only while the status has no client id; a later
		// open() for the same status only downloads resources.
		if (status.getClientId() == null) {
			// The current record is saved so it can be restored at the end; until then, the access
			// check below is issued against the shared "default" record.
			JSONObject currentRmi = this.generator.json_offline_current_rmis;
			this.generator.json_offline_current_rmis = generator.json_offline_rmis_map
					.getJSONObject("default");
			rmi(true, "CatalogService", "isCatalogElementAccessible",
					new Object[] { status.getId(), "REF" });
			String url = "Chart.jsp?queryId=" + status.getId();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Chart.jsp is included with a wrapper that reports POST and the Chart.jsp URL as its
			// request URI, and its output goes into a byte buffer through FakeHttpResponse rather
			// than the real response.
			generator.request
					.getRequestDispatcher(url)
					.include(
							new HttpServletRequestWrapper(generator.request) {
								public String getMethod() {
									return "POST";
								}

								public String getRequestURI() {
									return url;
								}
							}, new FakeHttpResponse(baos));

			// Extract the clientId from the rendered page
			String content = baos.toString("UTF-8");
			// The last occurrence is used. For content ending in "clientId":"c42"}, index moves
			// past the 11-character marker and endIndex finds the closing quote, giving c42. If
			// the marker is absent, lastIndexOf gives -1 and reading starts at offset 10.
			int index = content.lastIndexOf("clientId\":\"");
			index += "clientId\":\"".length();
			int endIndex = content.indexOf('"', index);
			String clientId = content.substring(index, endIndex);
			status.setClientId(clientId);
			// If the session holds nothing under this client id, the getParameterPanel call below
			// throws NullPointerException.
			DashboardBO dashboardBO = (DashboardBO) generator.session
					.getAttribute(clientId);
			rmi("DashboardService", "removeBlockingQueue", new Object[] { clientId });

			IParameterPanel parameterPanel = dashboardBO.getParameterPanel();
			JSONObject json = new JSONObject();
			// The new per-client record is made current, so it receives the rendered HTML keyed by
			// URL and the panel's client id. Work done by setJumParameterPanel is also recorded in
			// it before the saved record is restored.
			this.generator.json_offline_rmis_map.put(clientId, json);
			this.generator.json_offline_current_rmis = json;
			json.put(url, content);
			json.put("parameterPanelClientId", parameterPanel.getClientId());
			this.setJumParameterPanel(parameterPanel);
			this.generator.json_offline_current_rmis = currentRmi;
		}
	}

	@Override
	public void process(OfflineHandlerStatus status) throws ServletException,
			IOException {
		// Relies on open() having set the client id on this status; pageResId scopes the
		// page-level macro lookups below.
		final String clientId = status.getClientId();
		final String pageResId =generator.offlineResources.getPageBO().getPageInfo().getId();

		rmi("DashboardService", "setAndGetDefaultParamValuesWithFuture",
				new Object[] { clientId });
		rmi("DashboardService", "getChartClientId", new Object[] { clientId });
		getHTML5Options(clientId);
		DashboardBO dashboardBO = (DashboardBO) generator.session
				.getAttribute(clientId);
		ChartDefine chartDefine = dashboardBO.getChartBO().getChartDefine();
		// One getFunctionValue call is issued per built-in function expression, each with its own
		// argument array.
		rmi("DashboardService", "getFunctionValue", new Object[] { clientId,
				"CurrentUserID()" });
		rmi("DashboardService", "getFunctionValue", new Object[] { clientId,
				"CurrentUserAlias()" });
		rmi("DashboardService", "getFunctionValue", new Object[] { clientId,
				"CurrentUserName()" });
		rmi("DashboardService", "getFunctionValue", new Object[] { clientId,
				"CurrentReportName()" });
		rmi("DashboardService", "getFunctionValue", new Object[] { clientId,
				"CurrentUserDefaultDepartmentName()" });
		rmi("DashboardService", "getFunctionValue", new Object[] { clientId,
				"CurrentTime()" });
		rmi("DashboardService", "getFunctionValue", new Object[] { clientId,
				"CurrentDate()" });
		String headAndTail = dashboardBO.getConfigInfoEx();
		// The header and tail config is scanned for GetParamValue(...); the lazy group stops at
		// the first ')' and &quot; is turned back into '"'. For example,
		// GetParamValue(&quot;year&quot;) records getFunctionValue(clientId,
		// GetParamValue("year")).
		if (!StringUtil.isNullOrEmpty(headAndTail)
				&& headAndTail.indexOf("GetParamValue") >= 0) {
			Pattern pattern = Pattern
					.compile("GetParamValue\\((.*?)\\)");
			Matcher matcher = pattern.matcher(headAndTail);
			while (matcher.find()) {
				String pName = matcher.group(1).replaceAll("&quot;", "\"");
				rmi("DashboardService", "getFunctionValue", new Object[] { clientId,
						"GetParamValue("+pName+")" });
			}
		}
		// Macro modules are requested for several scopes: meterReport onRender, chart onRender
		// within the page, chartRefresh on the chart's own client id, by dashboard id, the common
		// JMClientUtils client-side module, and modules within the page.
		rmi("MacroService", "getMacroModules", new Object[] { clientId, dashboardBO.getId(), "meterReport", "onRender"});
		rmi("MacroService", "getMacroModules", new Object[] { clientId, pageResId,
				chartDefine.getResId(), "onRender" });
		rmi("MacroService", "getMacroModules", new Object[] {
				dashboardBO.getChartBO().getClientId(), chartDefine.getResId(),
				chartDefine.getId(), "chartRefresh" });
		rmi("MacroService", "getMacroModulesByResId",
				new Object[] { dashboardBO.getId() });
		rmi("MacroService",
				"findCommonModule",
				new Object[] { chartDefine.getResId(),
						"system.utils.JMClientUtils", "ClientSide" });
		rmi("MacroService", "getMacroModulesWithInPage", new Object[] { clientId,
				chartDefine.getResId(), pageResId });
		// Besides the recorded call, modules are resolved directly and each one is passed to
		// processMacroModule under the dashboard id.
		IMacroService macroService = DecisionPanelModule.getInstance()
				.getMacroService();
		List<? extends IMacroModule> modules = macroService
				.getMacroModulesByResId(dashboardBO.getId());
		for (IMacroModule module : modules) {
			this.processMacroModule(dashboardBO.getId(), module, status);
		}

        // An empty chartex theme, or SYSTEM, falls back to the ECHARTS_THEME setting, and a theme
        // is fetched only if it is non-empty and not NULL. For example, SYSTEM with ECHARTS_THEME
        // set to dark records getChartTheme(dark).
        JSONObject defineObj = chartDefine.getChartDefineJSONObject();
        if (defineObj != null) {
            //ChartEx
            String theme = null;
            JSONObject chartEx = defineObj.optJSONObject("chartex");
            if (chartEx != null)
                theme = chartEx.optString("theme");
            if (StringUtil.isNullOrEmpty(theme) || "SYSTEM".equals(theme))
                theme = SystemConfigService.getInstance().getValue("ECHARTS_THEME");
            if (!StringUtil.isNullOrEmpty(theme) && !"NULL".equals(theme))
                rmi("ChartService", "getChartTheme", new Object[]{theme});
            String colorThemeId = null;
            if (chartEx != null)
                colorThemeId = chartEx.optString("colorThemeId");
            if (!StringUtil.isNullOrEmpty(colorThemeId) && !"NULL".equals(colorThemeId))
                rmi("ChartService", "getChartColorsById", new Object[]{colorThemeId});

            // A map is fetched only when chartDatas has mapIdType "mapId" and a non-empty mapId.
            JSONObject cdatasObj = defineObj.optJSONObject("chartDatas");
            if (cdatasObj != null && "mapId".equals(cdatasObj.optString("mapIdType"))) {
                String mapAreaId = cdatasObj.optString("mapId");
                if (!StringUtil.isNullOrEmpty(mapAreaId))
                    rmi("ChartService", "getChartMap", new Object[]{mapAreaId});
            }
        }

		// Chart data is keyed by the chart's client id, not the dashboard's.
		rmi("ChartService", "getChartData", new Object[] { dashboardBO.getChartBO().getClientId() });
		IParameterPanel parameterPanel = dashboardBO.getParameterPanel();
		// When it fires, the callback repeats options, onParamValueChanged macros and chart data
		// for the changed parameters. Because of OfflineRmiCallback's flag, it runs at most once
		// per current record.
		this.generateParamPanelStandby(clientId, parameterPanel,
				new OfflineRmiCallback(this.generator) {

					@Override
					public void callbackInternal() throws ServletException, IOException {
						getHTML5Options(clientId);
						rmi("MacroService", "getMacroModules",new Object[]{clientId, pageId, dashboardBO.getId(),
								"onParamValueChanged"});
						rmi("ChartService", "getChartData", new Object[] { dashboardBO.getChartBO().getClientId() });
					}

		});
		// This is issued after the panel replay and records the dashboard's own meterReport
		// onParamValueChanged macros.
		rmi("MacroService", "getMacroModules",new Object[]{clientId, dashboardBO.getId(), "meterReport",
				"onParamValueChanged"});
	}

	/**
	 * Uses the pageId field inherited from OfflineHandler together with the client id, so both
	 * open-time and callback-time option fetches share one form.
	 */
	private void getHTML5Options(String clientId) throws ServletException,
			IOException {
		rmi("DashboardService", "getChartOptionsInPage", new Object[] { clientId,
				pageId });
	}

	@Override
	public void init(String pageId, IOfflineOutputStream os)
			throws ServletException, IOException {
		super.init(pageId, os);
	}

}
