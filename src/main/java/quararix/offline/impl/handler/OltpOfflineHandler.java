/*
 * Captures a report for offline viewing by driving server calls through the inherited rmi helper
 * while the generator's current RMI map selects where calls are recorded. open renders the report
 * page once to obtain a client id, then creates that client's RMI map and stores the page HTML in
 * it. process uses the session report object under that id to request macro modules, function
 * values and paged data. It also requests the parameter panel, or replays these through a
 * callback, and requests chart resources. close drops the report from the session, so it must come
 * last; process needs the client id that open (or a caller) put on the status.
 */
package quararix.offline.impl.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequestWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import quararix.chart.IChartBO;
import quararix.chart.define.ChartDefine;
import quararix.config.SystemConfigService;
import quararix.decisionpanel.DecisionPanelModule;
import quararix.decisionpanel.portal.IDashlet;
import quararix.decisionpanel.portal.PageBO;
import quararix.decisionpanel.portal.PortalModule;
import quararix.fake.FakeHttpResponse;
import quararix.freequery.report.SimpleReportBO;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.IOfflineOutputStream;
import quararix.offline.impl.OfflineGenerator;
import quararix.offline.impl.OfflineRmiCallback;
import quararix.offline.impl.RMIKey;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * initById is set only when open renders the report itself; process then also writes macro-module
 * lookups into the current RMI map by hand.
 */
public class OltpOfflineHandler extends OfflineHandler {

	public OltpOfflineHandler(OfflineGenerator generator) {
		super(generator);
	}

	@Override
	public void init(String pageId, IOfflineOutputStream os)
			throws ServletException, IOException {
		// Runs the base setup first, then requests the selected-data background setting once per
		// handler.
		super.init(pageId, os);
		
		rmi("ConfigClientService", "getSystemConfig", new Object[]{"REPORT_SELECTEDDATA_BACKGROUND"});
	}
	
	@Override
	public void open(OfflineHandlerStatus status) throws ServletException,
			IOException {
		// These resources are fetched before the early return below, so they are requested even
		// when the status already carries a client id.
		downloadGBKResources(new String[]{
			"js/freequery/query/QueryViewCommand.js",
			"js/freequery/query/QueryNavigator.js",
			"js/freequery/query/QueryView.js",
			"js/freequery/query/QueryViewFrozenTable.js",
			"template/freequery/query/QueryViewForms.template",
			"template/freequery/query/QueryView.template",
			"template/freequery/query/PagePanel.template",
			"js/quararix/insight/handler/InsightForQueryHandler.js",
			"js/freequery/common/DisplayCustomCommandFactory.js",
			"js/freequery/common/BaseCommandFactory.js",
			"js/freequery/control/BasicFrozenTable.js",
			"js/bof/decisionpanel/Portal/Dashlet/Portlet/SimpleGrid.js", 
			"js/bof/decisionpanel/Portal/Dashlet/Portlet/SimpleGridFrozenTable.js",
			"js/quararix/chartsetting/shortcut/PreviewDataButton.js",
			});

		// A client id already on the status means the report object exists in the session, so the
		// page render and access checks are skipped.
		if (status.getClientId() != null) {
			return;
		}
		// Only this path turns on the manual recording of macro lookups in process.
		initById = true;
		String clientId;
		JSONObject json;
		JSONObject currentRmi = generator.json_offline_current_rmis;
		{
			// The access checks go into the shared "default" map rather than a per-client map,
			// because no client id exists yet.
			generator.json_offline_current_rmis = generator.json_offline_rmis_map.getJSONObject("default");
			rmi(true, "UserService", "isCurUserFuncTypeAccessible",
					new Object[] { "CUSTOM_DISPLAYCUSTOM_FLEXIBLEREPORT" });
			rmi(true, "UserService", "isCurUserFuncTypeAccessible",
					new Object[] { "BROWSE_FLEXIBLEREPORT" });
			rmi(true, "UserService", "isCurUserFuncTypeAccessible",
					new Object[] { "DASHBOARD" });
			rmi(true, "CatalogService", "isCatalogElementAccessible",
					new Object[] { status.getId(), "WRITE" });
			
			String url = "QueryView.jsp?queryId=" + status.getId();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			// The wrapper makes the included JSP see a POST to the query URL; FakeHttpResponse
			// collects the rendered page into baos instead of the real response.
			generator.request.getRequestDispatcher(url).include(new HttpServletRequestWrapper(generator.request){
				@Override
				public String getMethod() {
					return "POST";
				}
				@Override
				public String getRequestURI() {
					return url;
				}

			}, new FakeHttpResponse(baos));
			
			// take the clientId from the last clientId="..." attribute in the rendered page
			String content = baos.toString("UTF-8");
			// With content `<div clientId="abc">`, index moves past `clientId="` to the 'a',
			// endIndex finds the next quote, and substring yields abc.
			int index = content.lastIndexOf("clientId=\"");
			index += "clientId=\"".length();
			int endIndex = content.indexOf('"', index);
			clientId = content.substring(index, endIndex);
			status.setClientId(clientId);
			
			// The JSP render is expected to have stored a SimpleReportBO in the session under the
			// new client id; a missing one fails at the getParameterPanel call.
			SimpleReportBO reportBO = (SimpleReportBO) generator.session.getAttribute(clientId);

			json = new JSONObject();
			// From here on, calls are recorded in this client's own map, which starts with the
			// rendered page stored under its URL.
			generator.json_offline_rmis_map.put(clientId, json);
			generator.json_offline_current_rmis = json;
			json.put(url, content);
			
			IParameterPanel parameterPanel = reportBO.getParameterPanel();
			// The parameter panel's own client id is saved in the map next to the page.
			json.put("parameterPanelClientId", parameterPanel.getClientId());
			setJumParameterPanel(parameterPanel);
		}
		
		generator.json_offline_current_rmis = currentRmi;
	}

	@Override
	public void process(OfflineHandlerStatus status) throws ServletException,
			IOException {
		// The session attribute under the status's client id must be a SimpleReportBO, as stored
		// during open.
		String clientId = status.getClientId();
		SimpleReportBO reportBO = (SimpleReportBO) generator.session.getAttribute(clientId);
		status.setId(reportBO.getReport().getId());
		status.setParameterPanel(reportBO.getParameterPanel());

		/*========================
			generate resources
		 ========================*/
		IMacroService macroService = DecisionPanelModule.getInstance().getMacroService();
		// Each event is looked up twice, once by report id with the "simpleReport" type and once
		// by page id, giving six lookups in total.
		String[] events = {"onRender", "onRenderTable", "onParamValueChanged"};
		List<IMacroModule> allModules = new ArrayList<IMacroModule>();
		List<IMacroModule> useParamsModules = new ArrayList<IMacroModule>();
		
		for (String event : events) {
			List<? extends IMacroModule> modules = macroService.getMacroModules(clientId,
					reportBO.getReport().getId(), "simpleReport", event);
			if (initById) {
				// The {retCode, result} entry is stored as a string under the RMIKey text, the
				// same shape the rmi results below are parsed from.
				RMIKey key = new RMIKey("MacroService", "getMacroModules", clientId,
						reportBO.getReport().getId(), "simpleReport", event);
				JSONObject obj = new JSONObject();
				obj.put("retCode", 0);
				obj.put("result", modules);
				generator.json_offline_current_rmis.put(key.toString(), obj.toString());
			}
			allModules.addAll(modules);
			
			modules = macroService.getMacroModules(clientId, pageId,
					reportBO.getReport().getId(), event);
			if (initById) {
				RMIKey key = new RMIKey("MacroService", "getMacroModules", clientId,
						pageId, reportBO.getReport().getId(), event);
				JSONObject obj = new JSONObject();
				obj.put("retCode", 0);
				obj.put("result", modules);
				generator.json_offline_current_rmis.put(key.toString(), obj.toString());
			}
			allModules.addAll(modules);
		}
		
		// A module is kept for replay in the parameter-panel callback when processing it sets
		// offlineMacroHandler's useParams flag; the flag is reset so the next module starts
		// cleared.
		for (IMacroModule module : allModules) {
			processMacroModule(reportBO.getReport().getId(), module, status);
			if (offlineMacroHandler.isUseParams()) {
				useParamsModules.add(module);
				offlineMacroHandler.setUseParams(false);
			}
		}
		
		//<function>
		rmi("ClientReportService", "getFunctionValue", new Object[]{clientId, "CurrentUserID()"});
		rmi("ClientReportService", "getFunctionValue", new Object[]{clientId, "CurrentUserAlias()"});
		rmi("ClientReportService", "getFunctionValue", new Object[]{clientId, "CurrentUserName()"});
		rmi("ClientReportService", "getFunctionValue", new Object[]{clientId, "CurrentReportName()"});
		rmi("ClientReportService", "getFunctionValue", new Object[]{clientId, "CurrentUserDefaultDepartmentName()"});
		rmi("ClientReportService", "getFunctionValue", new Object[]{clientId, "CurrentTime()"});
		rmi("ClientReportService", "getFunctionValue", new Object[]{clientId, "CurrentDate()"});
		
		rmi("ClientReportService", "setRowsPerPage",
				new Object[] { clientId, reportBO.getRowsPerPage()});
		
		/*========================
			set default param values
		 ========================*/
		rmi("ClientReportService", "setAndGetDefaultParamValuesWithFuture", 
				new Object[]{clientId}
			);
		
		/*========================
			get rows count, return it for further use
		 ========================*/
		String ret = rmi("ClientReportService", "getTotalRowsCountWithFuture", 
				new Object[]{clientId, 0}
			);
		// Integer.MAX_VALUE from this call means the row count is unknown.
		int totalRowsCount = JSONObject.fromString(ret).getInt("result");
		int rowsPerPage = reportBO.getRowsPerPage();

		/*========================
			get formatted data by pageNum
		 ========================*/
		int maxPage = 1;
		if (totalRowsCount != Integer.MAX_VALUE && totalRowsCount > 0) {
			// Ceiling division: 45 rows at 20 per page gives 44/20+1 = 3 pages, and 40 rows gives
			// 39/20+1 = 2. A zero or unknown count leaves one page.
			maxPage = (totalRowsCount - 1) / rowsPerPage + 1;
		}
		
		boolean isSimpleGrid = false;
		String portletXml = null;
		// The dashlet whose id matches the status's dashlet id supplies the portlet XML that
		// decides the rendering mode.
		PageBO pageBO = PortalModule.getInstance().getPageBOForSetting(pageId);
		if (pageBO != null) {
			List<? extends IDashlet> dashletInfo = pageBO
					.getDashletInfo();
			if (dashletInfo != null) {
				for (IDashlet dashlet : dashletInfo) {
					if (StringUtil.equals(dashlet.getId(),
							status.getDashletId())) {
						portletXml = dashlet.getContent();
						break;
					}
				}
			}
			if (!StringUtil.isNullOrEmpty(portletXml)) {
				try {
					// Expects the root element's first child to be the portlet element. A
					// whitespace text node there has null attributes, and the resulting
					// NullPointerException leaves isSimpleGrid false.
					Document doc = XmlUtility.parse(portletXml);
					Node layout = doc.getFirstChild();
					Node portlet = layout.getFirstChild();
					NamedNodeMap attr = portlet.getAttributes();
					Node simpleGrid = attr.getNamedItem("SimpleGrid");
					if (simpleGrid != null) {
						String value = simpleGrid.getNodeValue();
						// Boolean.parseBoolean accepts "true" in any case; any other value means
						// false.
						isSimpleGrid = Boolean.parseBoolean(value);
					}
				} catch (NullPointerException e) {
					// portlet XML without the expected structure: not a simple grid
				}
			}
		}
		
		// Simple grids request HTML once, then each page from 0 to maxPage-1. Other reports
		// request pages 1 to maxPage-1 first and page 0 last, e.g. pages 1, 2, then 0 when maxPage
		// is 3.
		if(isSimpleGrid) {
			rmi("ClientReportService", "getReportHTML2",
					new Object[] { clientId, null, true });
			for (int i = 0; i < maxPage; i++) {
				rmi("ClientReportService", "getReportHTML3",
						new Object[] { clientId, null, true, i });
			}
		} else {
			for (int i = 1; i < maxPage; i++) {
				//report data
				rmi("ClientReportService", "getTotalRowsCountWithFuture", 
						new Object[]{clientId, i});
				rmi("ClientReportService", "getReportDataInPage",
						new Object[] { clientId, i, pageId });
				rmi("ClientReportService", "getReportDataWithFutureInPage",
						new Object[] { clientId, i, pageId, true });
			}
			rmi("ClientReportService", "getReportDataInPage",
					new Object[] { clientId, 0, pageId });
			rmi("ClientReportService", "getReportDataWithFutureInPage",
					new Object[] { clientId, 0, pageId, true });
			rmi("ClientReportService", "getClientConfig",
					new Object[] { clientId });
			
		}
		IParameterPanel parameterPanel = reportBO.getParameterPanel();
		// The callback requests the data pages again, with the page count capped by
		// generator.maxPageNum, and replays the parameter-using macro modules.
		generateParamPanelStandby(clientId, parameterPanel, new OfflineRmiCallback(generator){

			@Override
			public void callbackInternal() throws ServletException,
					IOException {
				String dataRet = OltpOfflineHandler.this.rmi("ClientReportService", "getReportDataInPage",
						new Object[] { clientId, 0, OltpOfflineHandler.this.pageId });
				
				OltpOfflineHandler.this.rmi("ClientReportService", "getReportDataWithFutureInPage",
						new Object[] { clientId, 0, OltpOfflineHandler.this.pageId, true });
			
				String ret = OltpOfflineHandler.this.rmi("ClientReportService", "getTotalRowsCountWithFuture", 
						new Object[]{clientId, 0}
					);
				int totalRowsCount = JSONObject.fromString(ret).getInt("result");
				int rowsPerPage = reportBO.getRowsPerPage();
				if (totalRowsCount != Integer.MAX_VALUE) {
					int maxPage = 1;
					if (totalRowsCount != Integer.MAX_VALUE && totalRowsCount > 0) {
						maxPage = (totalRowsCount - 1) / rowsPerPage + 1;
					}
					// endPage is the smaller of the real page count and the generator limit: 5
					// pages with a limit of 3 requests pages 1 and 2 after page 0.
					int endPage = maxPage < OltpOfflineHandler.this.generator.maxPageNum ? maxPage
							: OltpOfflineHandler.this.generator.maxPageNum;
					for (int i = 1; i < endPage; i++) {
						OltpOfflineHandler.this.rmi("ClientReportService", "getTotalRowsCountWithFuture", 
								new Object[]{clientId, i});
						OltpOfflineHandler.this.rmi("ClientReportService", "getReportDataInPage",
								new Object[] { clientId, i, OltpOfflineHandler.this.pageId });
						OltpOfflineHandler.this.rmi("ClientReportService", "getReportDataWithFutureInPage",
								new Object[] { clientId, i, OltpOfflineHandler.this.pageId, true });
					
					}
				} else {
					// row count unknown: keep fetching while pages come back full
					JSONArray data = JSONObject.fromString(dataRet).getJSONArray("result").getJSONArray(0);
					// With 20 rows per page, a full first page of 20 rows leads to a request for
					// page 1; if page 1 returns 7 rows the loop stops. It also stops when i
					// reaches maxPageNum.
					int i = 1;
					while(data.length() == rowsPerPage && i < OltpOfflineHandler.this.generator.maxPageNum) {
						OltpOfflineHandler.this.rmi("ClientReportService", "getTotalRowsCountWithFuture", 
								new Object[]{clientId, i});
						 dataRet = OltpOfflineHandler.this.rmi("ClientReportService", "getReportDataInPage",
								new Object[] { clientId, i, OltpOfflineHandler.this.pageId });
						
						OltpOfflineHandler.this.rmi("ClientReportService", "getReportDataWithFutureInPage",
								new Object[] { clientId, i, OltpOfflineHandler.this.pageId, true });
						data = JSONObject.fromString(dataRet).getJSONArray("result").getJSONArray(0);
						i++;
					}
				}
				// Only modules flagged during the first pass are processed again here.
				for (IMacroModule module : useParamsModules) {
					OltpOfflineHandler.this.processMacroModule(reportBO.getReport().getId(), module, status);
				}
			}
			
		});
		List<IChartBO> charts = reportBO.getCharts();
		// Chart resources are requested only for non-simple-grid reports that have charts.
		if (charts != null && !isSimpleGrid) {
			for (IChartBO chart : charts) {
				ChartDefine chartDefine = chart.getChartDefine();
				rmi("MacroService", "getMacroModules", new Object[]{chart.getClientId(), chartDefine.getResId(), chartDefine.getId(), "chartRefresh"});
				rmi("MacroService", "findCommonModule", new Object[]{chartDefine.getResId(), "system.utils.JMClientUtils", "ClientSide"});
				rmi("MacroService", "getMacroModulesWithInPage",
						new Object[] { chart.getClientId(), chartDefine.getResId(), pageId });
				rmi("ChartService", "getChartData", new Object[]{chart.getClientId()});
				
				// The chart's theme falls back to the system ECHARTS_THEME setting when it is
				// empty or "SYSTEM", and is requested unless it is still empty or "NULL".
				JSONObject defineObj = chartDefine.getChartDefineJSONObject();
				if (defineObj != null) {
					String theme = null;
					JSONObject chartEx = defineObj.optJSONObject("chartex");
					if (chartEx != null) {
						theme = chartEx.optString("theme");
					}
					if (StringUtil.isNullOrEmpty(theme) || "SYSTEM".equals(theme)) {
						theme = SystemConfigService.getInstance().getValue("ECHARTS_THEME");
					}
					if (!StringUtil.isNullOrEmpty(theme) && !"NULL".equals(theme)) {
						rmi("ChartService", "getChartTheme", new Object[]{theme});
					}
					
					String colorThemeId = null;
					if (chartEx != null) {
						colorThemeId = chartEx.optString("colorThemeId");
					}
					// Color themes are requested by id, with the same empty and "NULL" exclusions
					// as the theme.
					if (!StringUtil.isNullOrEmpty(colorThemeId) && !"NULL".equals(colorThemeId)) {
						rmi("ChartService", "getChartColorsById", new Object[]{colorThemeId});
					}
					
					JSONObject cdatasObj = defineObj.optJSONObject("chartDatas");
					// A map is requested only when the chart data selects its map by id and that
					// id is non-empty.
					if (cdatasObj != null && "mapId".equals(cdatasObj.optString("mapIdType"))) {
						String mapAreaId = cdatasObj.optString("mapId");
						if (!StringUtil.isNullOrEmpty(mapAreaId)) {
							rmi("ChartService", "getChartMap", new Object[]{mapAreaId});
						}
					}
				}
			}
		}
	}

	@Override
	public void close(OfflineHandlerStatus status) throws ServletException,
			IOException {
		// Removes the report created for this client id from the session once the handler is done
		// with it.
		rmi("ClientReportService", "removeFromSession", new Object[]{status.getClientId()});
	}

	/**
	 * Starts false and becomes true in open only when the report is rendered here; the setter lets
	 * callers override it before process runs.
	 */
	private boolean initById;
	public boolean isInitById() {
		return initById;
	}

	public void setInitById(boolean initById) {
		this.initById = initById;
	}

}
