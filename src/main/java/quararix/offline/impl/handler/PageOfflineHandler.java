/*
 * Packages one page and everything it needs into an offline bundle written through
 * generator.offlineOutputStream. process copies fixed lists of static scripts, styles and images,
 * renders the page's JSP into an index HTML resource, and calls rmi and generator.fakeRmi for
 * service methods the page invokes. It also walks the page's macro modules, by event and by
 * resource id, and passes each to processMacroModule. close finishes the bundle: it writes the
 * related-page list gathered in status, generates parameter panel standby data, and calls the
 * DPPortalService removal methods. Default parameter values for the rendered page come from
 * getParamsDefaultValueStr, which merges a thread attribute with stored offline settings.
 */
package quararix.offline.impl.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequestWrapper;

import quararix.catalogtree.ICatalogElement;
import quararix.decisionpanel.DecisionPanelModule;
import quararix.fake.FakeHttpResponse;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.OfflineModule;
import quararix.offline.impl.OfflineGenerator;
import quararix.offline.repository.OfflineParam;
import quararix.offline.repository.OfflineParamDAOFactory;
import quararix.param.IParameterPanel;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.util.StringUtil;

/**
 * Handler for a single page; pageId and the rmi, download and processMacroModule helpers it uses
 * are inherited from OfflineHandler.
 */
public class PageOfflineHandler extends OfflineHandler {

	/**
	 * The generator passed to the base class is the shared state every method here reads: request,
	 * offlineResources, offlineOutputStream and the fake-RMI store.
	 */
	public PageOfflineHandler(OfflineGenerator generator) {
		super(generator);
	}

	/**
	 * Copies static files first, then renders the page, then handles macros and service calls.
	 * status carries the parameter panel and the related-page list on to close.
	 */
	@Override
	public void process(OfflineHandlerStatus status) throws ServletException, IOException {
		// Plain resources copied under their own paths, such as libraries, stylesheets, images and
		// small HTML fragments the offline page loads directly.
		downloadResources(new String[] { "js/Offline.js", "js/thirdparty/jquery/jquery.js", "js/ext/IPad/iscroll.js",
				"js/freequery/lang/JSLoader.js", "themes/default/css/default__top.css",
				"themes/default/images/blank.gif", "themes/default/images/forward.gif",
				"themes/default/images/backward.gif", "themes/default/images/max.png",
				"themes/default/images/tool_button_icon_preview.gif", "themes/default/images/export.png",
				"themes/default/images/configuration.gif", "themes/default/images/locateReport.png",
				"themes/default/images/close.gif", "img/tree/loading.png", "img/tree/L1.png", "img/tree/L2.png",
				"themes/default/images/original.png", "img/querygrid/subMenu.gif", "themes/default/images/report_comment.gif",
				"img/mainframe/tab/arrow_left_disable.gif", "img/mainframe/tab/arrow_right_disable.gif",
				"img/mainframe/tab/arrow_right.gif", "img/button/button_bgicon_report_comment.gif",
				"img/jsxmenu/office_xp_menu_left.gif", "img/list.png", "img/ipad/innerFrameBox/fancy_close.png",
				"img/ipad/innerFrameBox/fancybox-x.png", "img/ipad/innerFrameBox/fancybox-y.png",
				"img/ipad/innerFrameBox/fancybox.png", "img/mobileselect.png","img/echarts/lines3D/Hkj-elqpe1.jpg",
				"css/popupmenu.css", "js/mui/picker.html", "js/mui/datepicker.html", "js/mui/mui.js", "js/mui/mui.min.css",
				"js/mui/mui.picker.css",
				"js/mui/mui.picker.js", "js/mui/mui.poppicker.css", "js/mui/mui.dtpicker.css", "js/mui/mui.poppicker.js",
				"js/mui/mui.dtpicker.js", "mobilemulticomboboxpanel.html",
				"js/thirdparty/jqueryMobile/jquery.mobile-1.3.2.min.js",
				"js/thirdparty/jqueryMobile/jquery.mobile-1.3.2.min.css", "js/thirdparty/jquery/jquery.js",
				"js/thirdparty/jqueryMobile/images/ajax-loader.gif" });
		// The two-argument form pairs a plain resource path with a different path: here a .jsp for
		// the merged stylesheet, and a themes path for the top stylesheet.
		downloadResource("css/bof_merge.css", "css/bof_merge.css.jsp");
		downloadResource("css/default__top.css", "themes/default/css/default__top.css");

		// The page's own scripts, templates and HTML fragments go through the GBK variant instead
		// of downloadResources. A new page script should be added to this list so it is copied the
		// same way.
		downloadGBKResources(new String[] { "js/bof/baseajax/common/Application.js",
				"js/ext/IPad/BofIPadScroll.js", "js/ext/IPad/iscroll.js", "js/ext/IPad/MobilePagePanel.js",
				"js/ext/IPad/MobilePagePanel.template", "js/bof/baseajax/common/actions/MainFrameAction.js",
				"js/tools/CrossDomainBridge.js", "js/freequery/common/util.js",
				"js/freequery/common/DealBackspaceKey.js", "js/freequery/thirdparty/connection.js",
				"js/freequery/common/modalWindow.js", "js/freequery/common/TransferData.js",
				"js/freequery/widget/Module.js", "js/freequery/widget/Module2.js",
				"js/bof/decisionpanel/Portal/ExportPage.js", "js/bof/decisionpanel/Portal/PagePopupMenu.js",
				"js/Configuration.js", "js/freequery/common/FrameView.html",
				"js/freequery/common/LocationBar.html", "js/freequery/common/FrameView.js",
				"js/freequery/common/LocationBar.js", "js/freequery/lang/eventutil.js",
				
				"js/bof/macro/PageMacroExecutor.js",
				"js/freequery/menu/PopupMenu.js", "js/freequery/control/MultiCalendar.js",
				"js/freequery/tree/CatalogTree.js", "js/freequery/tree/CatalogTreeNode.js",
				"js/freequery/common/TransferDataNode.js", "js/ext/IPad/IPadComboBox.js",
				"js/ext/IPad/IPadDatePicker.js", "js/freequery/lang/lang.js", "js/freequery/lang/domutils.js",
				"js/freequery/lang/compatutil.js", "js/freequery/lang/EventAgent.js", "js/freequery/lang/registry.js",
				"js/thirdparty/jquery/jquery.js", "js/thirdparty/layer/layer.js",
				"js/thirdparty/layer/extend/layer.ext.js", "js/freequery/lang/CustomEvent.js",
				"js/freequery/control/logger.js", "js/bof/baseajax/common/AbstractAction.js",
				"js/bof/baseajax/common/BasicAction.js", "js/bof/baseajax/common/CompositeAction.js",
				"js/bof/baseajax/control/ScrollToolbar.js", "js/bof/decisionpanel/newportal/NewPage.js",
				"js/bof/decisionpanel/newportal/DashletView.js",
				"js/bof/decisionpanel/newportal/NewDashletContent.js", "js/bof/decisionpanel/newportal/Right.js",
				"js/bof/decisionpanel/dashboard/DashboardAction.js", "js/bof/decisionpanel/dashboard/Dashboard.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/BofPortlet.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/GraphReportPortlet.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/GraphReportPortletEdit.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/FolderPortlet.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/FolderObject.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/FolderPortletEdit.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/FreeReportPortletEdit.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/URLPortlet.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/URLPortletEdit.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/OlapReportPortlet.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/OlapReportPortletEdit.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/Portlet.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/PortletEdit.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/PortletContainer.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/SimpleReportPortlet.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/SimpleReportPortletEdit.js",
				"js/bof/decisionpanel/Portal/Dashlet/Dashlet.js", "js/bof/decisionpanel/Portal/Dashlet/util/DashletUtil.js",
				"js/bof/decisionpanel/Portal/macro/MacroMenuCommand.js",
				"js/bof/decisionpanel/Portal/PortalManagement/PortalManagementTreeNode.js",
				"js/bof/decisionpanel/Portal/PageMobileAdapter.js", "js/bof/decisionpanel/Portal/PageTree.js",
				"js/bof/decisionpanel/Portal/PageUtil.js", "js/bof/decisionpanel/Portal/PortalService.js",
				"js/bof/decisionpanel/Portal/ScrollableWrapper.js", "js/freequery/actions/AbstractTabAction.js",
				"js/freequery/control/BaseGrid.js", "js/freequery/control/ComboBox.js",
				"js/freequery/control/DropDownCheckList.js", "js/freequery/control/DropDownPanel.js",
				"js/freequery/control/DropDownBox.js", "js/freequery/control/DropDownTree.js",
				"js/freequery/control/DropDownTreePanel.js", "js/freequery/control/DateTimePicker.js",
				"js/freequery/control/DragTable.js", "js/freequery/control/FreqDatePicker.js",
				"js/freequery/control/Listbox.js", "js/freequery/control/ListPanel.js",
				"js/freequery/control/ListDialog.js", "js/freequery/control/QueryGrid.js",
				"js/freequery/control/ParameterAutoComboBox.js", "js/freequery/control/AutoComboBox.js",
				"js/freequery/control/AutoCompleteBox.js", "js/freequery/control/ParameterAutoCompleteBox.js",
				"js/freequery/control/ReportDatePicker.js", "js/freequery/control/TreeDialog.js",
				"js/freequery/dialog/BaseDialog.js", "js/freequery/dialog/dialogFactory.js", "js/freequery/query/Axis.js",
				"js/freequery/query/FieldSelectPanel.js", "js/freequery/query/GridPropData.js",
				"js/freequery/query/PagePanel.js", "js/freequery/query/ParameterPanel.js",
				"js/freequery/query/ConditionPanel.js", "js/freequery/query/ConditionParameterDialog.js",
				"js/freequery/control/DialogSelector.js", "js/freequery/control/DialogSelector.html",
				"js/freequery/dialog/BaseDialogEx.js", "js/freequery/dialog/BaseDialogEx.html",
				"js/freequery/control/TabPages.js", "js/freequery/control/PagePanel.js",
				"js/freequery/control/PageItem.js", "js/freequery/control/Listview.js",
				"js/freequery/control/AbstractOptions.js", "js/freequery/control/TreeOptions.js",
				"js/freequery/control/ListViewSearchBar.js", "js/freequery/control/ListViewSearchBar.html",
				"js/freequery/control/FilterExpressionEditor.js", "js/freequery/sysresource/URLLinkCommand.js",
				"js/bof/macro/services/MacroService.js", "js/bof/macro/SimpleReportMacroExecutor.js",
				"js/bof/usermanager/UserService.js", "js/freequery/control/Progress.js",
				"js/bof/baseajax/common/DOMAgent.js", "js/bof/baseajax/control/HResizer.js",
				"js/bof/macro/OlapQueryMacroExecutor.js", "js/freequery/thirdparty/Calendar.js",
				"js/freequery/tree/ParameterTree.js", "js/freequery/tree/TreeView.js",
				"js/freequery/tree/TreeNode.js", "js/freequery/tree/ParameterTreeNode.js",
				"js/freequery/tree/ParameterTreeSearchParts.js",
				"js/bof/decisionpanel/Portal/Dashlet/Dashlet.html", "js/MacroServiceStub.js.stub",
				"js/thirdparty/fusioncharts/fusioncharts_effect.js",
				"js/thirdparty/fusioncharts/FusionCharts_HC_Widgets.js",
				"js/thirdparty/fusioncharts/FusionCharts_HC_Charts.js",
				"js/thirdparty/fusioncharts/FusionCharts_HC_PowerCharts.js",
				"js/thirdparty/fusioncharts/FusionCharts_HC.js", "js/thirdparty/fusioncharts/FusionCharts.js",
				"js/thirdparty/fusioncharts/FusionCharts_HC_AttrGrid.js",
				"js/thirdparty/highcharts/highstock.js", 
				"js/quararix/map/map.js",
				
				"js/freequery/lang/Class.js", "js/quararix/chart/AbstractChart.js", "js/quararix/chart/Chart.js",
				"js/quararix/chartsetting/shortcut/Toolbar.js", "js/quararix/chartsetting/shortcut/PreviewDataButton.js",
				"js/quararix/chart/ServerChartView.js", "js/quararix/chart/ChartView.js", "js/quararix/chart/options/hotmap.js",
				
				"js/quararix/EChartsDisplayMode.js", "js/thirdparty/echarts/source/echarts.js",
				"js/thirdparty/echarts/source/echarts-wordcloud.js", "js/thirdparty/echarts/source/echarts-gl.js",
				"js/thirdparty/bmap/api.js", "js/thirdparty/echarts/source/bmap.js",
				
				"js/thirdparty/echarts/min/echarts.js",
				"js/thirdparty/echarts/min/echarts-wordcloud.js", "js/thirdparty/echarts/min/echarts-gl.js",
				"js/thirdparty/echarts/min/bmap.js",
				"js/quararix/echarts/theme/ect_dark.js", "js/quararix/echarts/theme/ect_infographic.js",
				"js/quararix/echarts/theme/ect_macarons.js", "js/quararix/echarts/theme/ect_roma.js",
				"js/quararix/echarts/theme/ect_shine.js", "js/quararix/echarts/theme/ect_vintage.js",
				"js/quararix/echarts/theme/ect_blue.js", "js/quararix/echarts/theme/ect_gray.js",
				"js/quararix/echarts/theme/ect_green.js", "js/quararix/echarts/theme/ect_helianthus.js",
				"js/quararix/echarts/theme/ect_macarons2.js", "js/quararix/echarts/theme/ect_mint.js",
				"js/quararix/echarts/theme/ect_red.js", "js/quararix/echarts/theme/ect_sakura.js",
				"js/quararix/echarts/EChartsView.js", "js/quararix/echarts/ECharts.js",
				"js/quararix/chartsetting/ChartSettingWizardWindow.js", "js/quararix/chart/ChartViewUtil.js",
				"js/quararix/chart/ChartMacroMenuCmd.js", "js/quararix/chart/options/utils.js",
				"js/quararix/chart/options/area.js", "js/quararix/chart/options/bar.js", "js/quararix/chart/options/bubble.js",
				"js/quararix/chart/options/column.js", "js/quararix/chart/options/combination.js",
				"js/quararix/chart/options/donut.js", "js/quararix/chart/options/dualYCombination.js",
				"js/quararix/chart/options/funnel.js", "js/quararix/chart/options/gauge.js",
				"js/quararix/chart/options/line.js", "js/quararix/chart/options/map.js", "js/quararix/chart/options/pie.js",
				"js/quararix/chart/options/radar.js", "js/quararix/chart/options/scatter.js", 
				"js/quararix/chart/options/waterfall.js",
				"js/quararix/chart/abstract/AbstractChartConfig.js", "js/quararix/chart/abstract/AbstractChartTypeTemplates.js",
				"js/quararix/chart/abstract/AbstractChartView.js", "js/quararix/chart/abstract/AbstractDataSetSetting.js",
				"js/thirdparty/printStackTrace.js", "js/freequery/control/YearCalendarWrapper.js",
				"js/freequery/control/HalfYearCalendarWrapper.js", "js/freequery/control/QuarterCalendarWrapper.js",
				"js/freequery/control/MonthCalendarWrapper.js", "js/freequery/control/WeekCalendarWrapper.js",
				"js/freequery/control/TenDaysCalendarWrapper.js",
				"js/freequery/control/DateCalendarWrapper.js", "js/freequery/thirdparty/UUIDGenerator.js",
				"js/bof/macro/views/Openner.js", "js/freequery/common/FrameView.js", "js/freequery/common/LocationBar.js",
				"js/freequery/sysresource/URLLinkCommand.js",
				"js/ext/IPad/IPadMultiComboBox.js", "js/freequery/control/MobileMultiComboBoxPanel.js",
				"js/bof/macro/CommonMacroExecutor.js",
				"js/bof/olapquery/param/OlapParamDropDownTree.js",
				"js/bof/olapquery/param/OlapParamTreePanel.js",
				"js/bof/olapquery/param/OlapParamTree.js",
				"js/bof/olapquery/param/OlapParamTreeNode.js",
				"js/quararix/portlet/PagePortlet/PagePortletView.js",
				"js/freequery/tree/superviseCommandFactory.js",
				"js/ext/IPad/IPadMultiComboBox.js", "js/freequery/control/MobileMultiComboBoxPanel.js"
				});
		// Pairs PopupMenu.js and popowner.html with files under js/offlineFakeJs. This runs after
		// the list above, which also names PopupMenu.js.
		downloadGBKResource("js/freequery/menu/PopupMenu.js","js/offlineFakeJs/OfflinePopupMenu.js");
		downloadGBKResource("popowner.html","js/offlineFakeJs/popowner.html");

		// Renders the page markup into the bundle; as a side effect it also stores the default
		// parameter settings on the generator.
		downloadPage(pageId);
		rmi("ConfigClientService", "getSystemConfigs");
		// Argument values are passed as an Object array in the same order as the service method's
		// parameters.
		rmi("CommonService", "getSessionAttribute", new Object[] { "password" });
		status.setParameterPanel(generator.offlineResources.getPageBO().getParameterPanel());
		IMacroService macroService = DecisionPanelModule.getInstance().getMacroService();
		// Page-level macro events looked up one by one, each scoped to this page with the type
		// "page".
		String[] events = new String[] { "onRenderPage", "onDestroyPage", "onParamValueChanged", "onBeforeRenderPage",
				"onForwardDashlet", "onBackwardDashlet" };
		for (String event : events) {
			// The first argument is passed as null; only modules matching this pageId, type and
			// event are returned.
			List<? extends IMacroModule> modules = macroService.getMacroModules(null, pageId, "page", event);
			if (modules.size() > 0) {
				for (IMacroModule module : modules) {
					processMacroModule(pageId, module, status);
				}
			}
		}

		// Calls rmi for the resource-id lookup the offline page makes, then fetches the same list
		// server-side so each module can be processed.
		rmi("MacroService", "getMacroModulesByResId", new Object[] { pageId });
		List<? extends IMacroModule> modules = macroService.getMacroModulesByResId(pageId);
		for (IMacroModule module : modules) {
			processMacroModule(pageId, module, status);
		}

		// Keyed by the page BO's client id rather than by pageId.
		rmi("CompositeService", "setAndGetDefaultParamValuesInPage", new Object[] {generator.offlineResources.getPageBO().getClientId()});
		// Builds a reply of the form {"retCode":0,"result":<server url>} and registers it with
		// generator.fakeRmi as the answer to FakeService.getQuararixServerUrl.
		String quararixServerUrl =ScheduleTaskModule.getInstance().getBiofficeUrl();
        JSONObject fakeResult = new JSONObject();
        fakeResult.put("retCode",0);
        fakeResult.put("result",quararixServerUrl);
        generator.fakeRmi(fakeResult.toString(), "FakeService", "getQuararixServerUrl");
	}
	
	/**
	 * Serializes the related-page list gathered in status during processing into pagerelation.json
	 * as UTF-8 JSON. An empty list produces "[]". startResource and endResource must bracket the
	 * write.
	 */
	private void downloadRelatePage(OfflineHandlerStatus status) throws IOException, ServletException {
		JSONArray content = JSONArray.fromCollection(status.getRelationPageList());
		generator.offlineOutputStream.startResource("pagerelation.json");
		generator.offlineOutputStream.write(content.toString().getBytes("UTF-8"));
		generator.offlineOutputStream.endResource();
	}

	/**
	 * Renders ipadright.jsp for this page in-process and stores the HTML as an index resource. The
	 * markup goes into an in-memory buffer through FakeHttpResponse, and the buffer is copied to
	 * the bundle only once forwarding ends.
	 */
	private void downloadPage(String pageId) throws IOException, ServletException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FakeHttpResponse response = new FakeHttpResponse(out);
		String paramsDefaultValueStr = getParamsDefaultValueStr(pageId);
		// params is the JSON array from getParamsDefaultValueStr, URL-encoded. An empty array "[]"
		// becomes "%5B%5D", so the query string stays valid whatever the values contain.
		final String url = "ipadright.jsp?offline=true&offlinedebug=" + generator.isNeedDebug() + "&pageId=" + pageId
				+ "&params=" + URLEncoder.encode(paramsDefaultValueStr, "UTF-8");
		// The catalog element for pageId must exist, since its alias or name is read right away.
		// The alias is used unless it is null or empty, in which case the name is used.
		ICatalogElement catalog = OfflineModule.getInstance().getCatalogTreeModule().getCatalogElementById(pageId);
		generator.request.setAttribute("name", StringUtil.isNullOrEmpty(catalog.getAlias()) ? catalog.getName() : catalog.getAlias());
		// The wrapper makes the JSP see a GET for the built URL, whatever method and URI the
		// incoming request had; everything else is delegated to generator.request.
		generator.request.getRequestDispatcher(url).forward(new HttpServletRequestWrapper(generator.request) {
			public String getMethod() {
				return "GET";
			}

			public String getRequestURI() {
				return url;
			}
		}, response);
		// Pushes any content still buffered in the fake response into out before it is copied
		// below.
		response.flushBuffer();

		// If the request carries an offline_pageId attribute, the file is named after the page:
		// for pageId "P1" it becomes index_P1.html. Otherwise it is index.html.
		if (generator.request.getAttribute("offline_pageId") != null) {
			generator.offlineOutputStream.startResource("index_" + pageId + ".html");
		} else {
			generator.offlineOutputStream.startResource("index.html");
		}
		out.writeTo(generator.offlineOutputStream.getOutputStream());
		generator.offlineOutputStream.endResource();

		// Called only after the markup is stored.
		rmi("UserService", "getMyAccountInfo");
	}

	/**
	 * Runs after process. The related-page list is written first, while status still holds what
	 * processing collected. The server-side page state is removed afterwards, so removal comes
	 * after every step that reads it.
	 */
	@Override
	public void close(OfflineHandlerStatus status) throws ServletException, IOException {
		downloadRelatePage(status);
		IParameterPanel parameterPanel = generator.offlineResources.getPageBO().getParameterPanel();
		// Standby values are generated only when the page has a parameter panel; the third
		// argument is passed as null.
		if (parameterPanel != null) {
			generateParamPanelStandby(generator.offlineResources.getPageBO().getClientId(), parameterPanel, null);
		}

		// One removeParameterPanelId call per parameter client id gathered during processing.
		for (String clientId : generator.offlineResources.getParameterClientIds()) {
			rmi("DPPortalService", "removeParameterPanelId", new Object[] { clientId });
		}

		rmi("DPPortalService", "removePageBO", new Object[] { generator.offlineResources.getPageClientId() });
		// All dashboard client ids are sent together as a single JSON array string rather than one
		// call each.
		rmi("DPPortalService", "removeFromSession", new Object[] { JSONArray
				.fromArray((generator.offlineResources.getDashboardClientIds()).toArray()).toString() });
	}
	
	
	/**
	 * 获取参数默认值：先取线程属性 offlineParams 中的设置，再以页面的离线参数配置补充其余参数
	 */
	private String getParamsDefaultValueStr(String pageId) {
		// pidSet holds the ids already added, so for any parameter the first source wins: the
		// thread attribute, then the page's stored offline settings. Each id appears at most once.
		JSONArray paramsInfo = new JSONArray();
		JSONObject threadSettingObj = null;
		List<OfflineParam> settings = null;
		Set<String> pidSet = new HashSet<String>();
		
		// A null or empty offlineParams attribute leaves threadSettingObj null, and only the
		// stored settings are used.
		String threadSetting = (String)OfflineModule.getInstance().getStateModule().getThreadAttribute("offlineParams");
		if(!StringUtil.isNullOrEmpty(threadSetting)){
			threadSettingObj = JSONObject.fromString(threadSetting);
		}
		settings = OfflineParamDAOFactory.getOfflineParamsDAO().getPageParamSetting(pageId);
		
		/**
		 * 线程属性中的参数设置
		 */
		if(threadSettingObj != null && !threadSettingObj.isNullObject()){
			// Only keys that start with "PARAM" and map to a JSON object are taken. Keys with
			// string, number or missing values are skipped.
			@SuppressWarnings("rawtypes")
			Iterator keys = threadSettingObj.keys();
			while(keys.hasNext()){
				String pid = (String)keys.next();
				JSONObject valueObject = threadSettingObj.optJSONObject(pid);
				if(pid.startsWith("PARAM") && valueObject != null){
					paramsInfo.put(buildParamObject(pid, valueObject));
					pidSet.add(pid);
				}
			}
		}
		
		/**
		 * 参数配置默认值
		 */
		if(settings != null && settings.size()>0){
			// Stored settings fill in only ids the thread attribute did not set. An entry whose
			// values parse to a JSON null object is skipped and its id stays unclaimed.
			for (OfflineParam op : settings) {
				String pid = op.getParamId();
				if(pid.startsWith("PARAM") && !pidSet.contains(pid)){
					JSONObject valueObject = JSONObject.fromString(op.getValues());
					if(valueObject != null && !valueObject.isNullObject()){
						paramsInfo.put(buildParamObject(pid, JSONObject.fromString(op.getValues())));
						pidSet.add(pid);
					}
				}
			}
		}
		// The same string is stored on the generator and returned. With no usable settings from
		// either source it is "[]".
		generator.setDefaultPageParamSetting(paramsInfo.toString());
		return paramsInfo.toString();
	}
	//构建一个参数的json对象
	private JSONObject buildParamObject(String pid, JSONObject valueObj){
		// The parameter name is the part of the id after the last dot: "PARAM.a.b" gives "b". With
		// no dot, lastIndexOf returns -1, so the whole id is kept.
		JSONObject paramObject = new JSONObject();
		String paramName = pid.substring(pid.lastIndexOf('.') + 1);
		paramObject.put("name", paramName);
		if (valueObj != null) {
			// For "list", the first row of staticList supplies the value (column 0) and the
			// display value (column 1). For example, [["1","One"]] gives value "1" and
			// displayValue "One".
			String valueType = valueObj.getString("type");
			if (valueType.equals("list")) {
				JSONArray valueList = valueObj.getJSONArray("staticList");
				paramObject.put("value", valueList.getJSONArray(0).getString(0));
				paramObject.put("displayValue", valueList.getJSONArray(0).getString(1));
			} else if (valueType.equals("param")) {
				String paramId = valueObj.getString("paramId");
				Parameter pObject = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(paramId);
				if (pObject != null) {
					GridData pvalues = ParamService.getInstance().getParamStandbyValue(paramId);
					int rows = pvalues.getRowsCount();
					int columns = pvalues.getColumnsCount();
					// With zero standby rows, or with a type other than "list" or "param", the
					// object holds only "name".
					if (rows > 0) {
						String rValue = pvalues.get(0, 0).getDisplayValue();
						String dValue = "";
						if (columns > 1) {
							dValue = pvalues.get(0, 1).getDisplayValue();
						} else {
							dValue = rValue;
						}
						paramObject.put("value", rValue);
						paramObject.put("displayValue", dValue);
					}
				}
			}
		}
		return paramObject;
	}
}
