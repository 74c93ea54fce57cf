/*
 * Replays the remote calls an OLAP report page makes, so the offline generator has their results,
 * and downloads the images and scripts that page uses. init asks for the report background
 * setting. open downloads the resources, opens the report, and stores the client id and the open
 * result in the status. process reads those back to fetch macros, parameter values, the refreshed
 * report, per-page definitions and chart data. close ends the macro association and closes the
 * client. open must run before process, because process needs the client id and the "openResult"
 * attribute that open stores.
 */
package quararix.offline.impl.handler;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

import quararix.chart.IChartBO;
import quararix.chart.define.ChartDefine;
import quararix.config.SystemConfigService;
import quararix.macro.MacroModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.IOfflineOutputStream;
import quararix.offline.impl.OfflineGenerator;
import quararix.offline.impl.OfflineRmiCallback;
import quararix.olap.query.OlapQueryBO;
import quararix.util.StringUtil;

/**
 * Handler for OLAP query reports; it drives the generator through the base handler's rmi and
 * download helpers.
 */
public class OlapOfflineHandler extends OfflineHandler
{
	public OlapOfflineHandler(OfflineGenerator generator)
	{
		super(generator);
	}
	
	@Override
	public void init(String pageId, IOfflineOutputStream os) throws ServletException, IOException
	{
		super.init(pageId, os);
		
		// The background setting is requested once per handler, after the base init has bound the
		// page id and output stream.
		rmi("ConfigClientService", "getSystemConfig", new Object[]{"OLAP_REPORT_BACKGROUND"});
	}
	
	@Override
	public void open(OfflineHandlerStatus status) throws ServletException, IOException
	{
		// Images the OLAP view's frame, sort icons, grid toolbar and tree refer to, fetched ahead
		// of any report call.
		downloadResources(new String[]{
			"img/mainframe/frame_close.png",
			"img/mainframe/max.png",
			"img/mainframe/frame_title_log.png",
			"img/queryview/OlapOrderBDesc.gif",
			"img/queryview/OlapOrderBAsc.gif",
			"img/queryview/OlapOrderAsc.gif",
			"img/queryview/OlapOrderCancel.gif",
			"img/queryview/OlapOrderDesc.gif",
			"img/mainframe/frame_title_right.gif",
			"img/mainframe/frame_title_left.gif",
			"img/mainframe/frame_title_center.gif",
			"img/querygrid/refresh.gif",
			"img/querygrid/save.gif",
			"img/querygrid/myfavorite.gif",
			"img/querygrid/save_as.gif",
			"img/querygrid/chart.gif",
			"img/querygrid/subtotal.gif",
			"img/querygrid/reportParam.gif",
			"img/querygrid/view.gif",
			"img/banner/toolbar_tab_space.gif",
			"img/querygrid/clearAllHiddenSettings.gif",
			"img/querygrid/preview.gif",
			"img/querygrid/reportHeader.gif",
			"img/querygrid/propertysetting.gif",
			"img/querygrid/export.gif",
			"img/querygrid/backward_gray.gif",
			"img/querygrid/forward_gray.gif",
			"img/querygrid/print.gif",
			"img/button/button_right_move_gray.gif",
			"img/tree/L1.png",
			"img/tree/L2.png",
			"img/catalogtree/MEMBER.png",
			"img/querygrid/opProps.gif",
		});
		
		// Scripts and HTML templates for the OLAP view, the charts with their toolbar and option
		// builders, the parameter trees and paging, fetched through the GBK download helper.
		downloadGBKResources(new String[]{
				"js/bof/olapquery/olapquery/OlapQueryViewDisplay.js",
				
				"js/quararix/chart/ChartView.js",
				"js/thirdparty/highcharts/highstock.js",
				"js/thirdparty/highcharts/highcharts_more.js",
				"js/thirdparty/highcharts/quararix/highcharts_effect.js",
				"js/thirdparty/highcharts/quararix/bubble.js",
				"js/thirdparty/highcharts/quararix/waterfall.js",
				"js/quararix/map/map.js",
				"js/freequery/lang/Class.js",
				"js/quararix/chart/AbstractChart.js",
				"js/quararix/chart/Chart.js",
				"js/quararix/chart/ServerChartView.js",
				"js/quararix/chart/ChartMacroMenuCmd.js",
				
				"js/bof/olapquery/paging/Paging.html",
				"js/bof/reportcomment/CommentForOlapHandler.js",
				
				// 表格预览工具条
				"js/quararix/chartsetting/shortcut/Toolbar.js",
				"js/quararix/chartsetting/shortcut/SettingButton.js",
				"js/quararix/chartsetting/shortcut/BaseButton.js",
				"js/quararix/chartsetting/shortcut/ChartTypeButton.js",
				"js/quararix/chartsetting/shortcut/DropDownButton.js",
				"js/quararix/chartsetting/shortcut/LegendButton.js",
				"js/quararix/chartsetting/shortcut/ColorsButton.js",
				"js/quararix/chartsetting/shortcut/DeleteButton.js",
				"js/quararix/chartsetting/shortcut/PreviewDataButton.js",
				"js/quararix/ChartUtil.js",
				
				// echarts
				"js/quararix/chart/options/area.js",
				"js/quararix/chart/options/bar.js",
				"js/quararix/chart/options/bubble.js",
				"js/quararix/chart/options/column.js",
				"js/quararix/chart/options/combination.js",
				"js/quararix/chart/options/donut.js",
				"js/quararix/chart/options/dualYCombination.js",
				"js/quararix/chart/options/funnel.js",
				"js/quararix/chart/options/gauge.js",
				"js/quararix/chart/options/line.js",
				"js/quararix/chart/options/map.js",
				"js/quararix/chart/options/pie.js",
				"js/quararix/chart/options/radar.js",
				"js/quararix/chart/options/scatter.js",
				"js/quararix/chart/options/utils.js",
				"js/quararix/chart/options/waterfall.js",
				
				// 联机分析
				"js/bof/olapquery/OlapQueryCommand.js",
				"js/bof/olapquery/olapquery/ExpListPanel.js",
				"js/bof/olapquery/olapquery/ExpListView.js",
				"js/bof/olapquery/olapquery/OlapQueryView.js",
				"js/bof/olapquery/olapquery/OlapQueryViewChart.js",
				"js/bof/olapquery/olapquery/OlapQueryViewToolbar.js",
				"js/bof/olapquery/olapquery/OlapTable.js",
				"js/bof/olapquery/olapquery/workspace/HierarchyDefinePanel.js",
				
				"js/bof/olapquery/param/OlapParamDropDownTree.js",
				"js/bof/olapquery/param/OlapParamTreePanel.js",
				"js/bof/olapquery/param/OlapParamTree.js",
				"js/bof/olapquery/param/OlapParamTreeNode.js",
				
				"js/bof/olapquery/paging/Paging.js",
				"js/bof/olapquery/param/OlapParamMemberChoose.js",
				
				"js/bof/olapquery/olapquery/displayworkspace/HierarchiesSpace.js",
				"js/bof/olapquery/olapquery/displayworkspace/HierarchiesSpace.html",
				
				"js/bof/olapquery/olapquery/OlapQueryChooseMemberDialog.js",
				"js/bof/olapquery/olapquery/OlapQueryChooseMemberDialog.html",
				"js/bof/olapquery/olapquery/olapquerydefine/EditHierarchyExpSearchView.js",
				"js/bof/olapquery/olapquery/olapquerydefine/EditHierarchyExpSearchView.html",
				"js/bof/olapquery/olapquery/olapquerydefine/EditHierarchyExpSearchResultTree.js",
				"js/bof/olapquery/olapquery/OlapQueryViewCatalogTree.js",
				"js/bof/olapquery/olapquery/OlapQueryViewCatalogTreeNode.js",

				"js/bof/olapquery/param/ParamSearchMemberView.js",
				"js/thirdparty/jquery/jquery.js",
            	"js/thirdparty/jquery/jquery_ui.js",
            	"js/freequery/businessview/EnumQueryType.js",
            	
		});
		
		// The access check on the report id is issued before the open call, in the same order the
		// page issues them.
		rmi("CatalogService", "isCatalogElementAccessible", new Object[]{status.getId(), "REF"});
        // The open response is a JSON string; its payload sits at result[0].result.
        String result = rmi("CompositeService", "openOlapReport", new Object[]{status.getId()});
        JSONObject resultObject = JSONObject.fromString(result);
    	JSONObject openResult = resultObject.getJSONArray("result").getJSONObject(0).getJSONObject("result");
    	// clientId names the server-side report instance; cubeId is needed only for the hierarchy
    	// request below.
    	String clientId = openResult.getString("clientId");
        String cubeId = openResult.getString("cubeId");
        
        // Both values are kept on the status because process runs later and has no other way to
        // reach them.
        status.setClientId(clientId);
        status.getAttributes().put("openResult", openResult);
        
        rmi("OlapMetadataService", "getAllHierarchy", new Object[]{cubeId});
	}
	
	@Override
	public void process(OfflineHandlerStatus status) throws ServletException, IOException
	{
		// The status id is the report's resource id, and it is used as queryId in every macro
		// lookup below.
		String clientId = status.getClientId();
		String queryId = status.getId();
		// The report object is read from the session under the client id set in open. It is used
		// without a null check, so open must have succeeded first.
		OlapQueryBO reportBO = (OlapQueryBO) generator.session.getAttribute(clientId);
		JSONObject openResult = (JSONObject) status.getAttributes().get("openResult");
		
		// Ties the report client to this page before any macro modules are asked for.
		rmi("MacroService", "addAssociatedModule", new Object[]{clientId, pageId});
		
		// Report-level macros for render and after-refresh events; the four-argument form at the
		// next lines adds the page id for page-scoped modules.
		rmi("MacroService", "getMacroModules", new Object[]{clientId, queryId, "olapQuery", "onRender"});
		rmi("MacroService", "getMacroModules", new Object[]{clientId, queryId, "olapQuery", "afterRefreshTable"});
		rmi("MacroService", "getMacroModules", new Object[]{clientId, pageId, queryId, "afterRefreshTable"});
		
		String parameterPanelId = openResult.getString("parameterPanelId");
		JSONArray params = openResult.getJSONArray("params");
		// Builds one value object per parameter, copying id, value and displayValue and tagging it
		// with the panel id. All of them are sent together at setParamValues after the loop.
		JSONArray paramValues = new JSONArray();
		for (int i=0; i<params.length(); i++)
		{
			JSONObject param = params.getJSONObject(i);
			JSONObject paramValue = new JSONObject();
			paramValue.put("id", param.getString("id"));
			paramValue.put("value", param.getString("value"));
			paramValue.put("displayValue", param.getString("displayValue"));
			paramValue.put("clientId", parameterPanelId);
			// Only parameters of type OLAP carry a hierarchy. Their componentDefine is a JSON
			// string whose "hierarchy" field is itself a JSON string holding the id.
			if ("OLAP".equals(param.getString("paramType")))
			{
				String hierId = JSONObject.fromString(JSONObject.fromString(param.getString("componentDefine")).getString("hierarchy")).getString("id");
				rmi("OlapMetadataService", "getDimensionByHierId", new Object[]{hierId});
			}
			paramValues.put(paramValue);
			
			// Both default-value calls are made for every parameter, OLAP or not.
			rmi("ParameterPanelService", "getParamDefaultValue", new Object[]{parameterPanelId, param.getString("id")});
			rmi("ParameterPanelService", "getOlapParamDefaultValue", new Object[]{parameterPanelId, param.getString("id")});
		}
		
		// Parameter values are set before the report refresh, so the refresh runs with them.
		rmi("CompositeService", "setParamValues", new Object[]{parameterPanelId, paramValues});
		rmi("OlapQueryClientService", "getClientConfig", new Object[]{clientId});
		rmi("OlapQueryClientService", "getOutputParamemtersAndLayout", new Object[]{clientId});
		// The refreshed report markup is kept to decide whether click and popup-menu macros are
		// needed.
		String ret = rmi("CompositeService", "refreshOlapReportInPage", new Object[]{clientId, pageId});
		
		// The "olap-grid-clickable" marker in the markup means cells respond to clicks. Only then
		// are the onClick and popup-menu macro modules fetched, and each one is handed to
		// processMacroModule.
		if (ret.contains("olap-grid-clickable"))
		{
			ret = rmi("MacroService", "getMacroModules", new Object[]{clientId, queryId, "olapTable", "onClick"});
			// The response's "result" array is turned into MacroModule objects. An empty array
			// means the loop below does nothing.
			List<MacroModule> modules = JSONArray.toList(JSONObject.fromString(ret).getJSONArray("result"), MacroModule.class);
			for (MacroModule module: modules)
			{
				processMacroModule(queryId, module, status);
			}
			
			ret = rmi("MacroService", "getMacroModules", new Object[]{clientId, queryId, "olapTable", "onInitPopupMenu"});
			modules = JSONArray.toList(JSONObject.fromString(ret).getJSONArray("result"), MacroModule.class);
			for (MacroModule module: modules)
			{
				processMacroModule(queryId, module, status);
			}
			
			ret = rmi("MacroService", "getMacroModules", new Object[]{clientId, pageId, queryId, "onInitPopupMenu"});
			modules = JSONArray.toList(JSONObject.fromString(ret).getJSONArray("result"), MacroModule.class);
			for (MacroModule module: modules)
			{
				processMacroModule(queryId, module, status);
			}
			
			rmi("MacroService", "findCommonModule", new Object[]{pageId, "system.utils.JMClientUtils", "ClientSide"});
			rmi("DPPortalService", "getTempId");
		}
		
		// The callback repeats, in order, the calls the page makes when the parameter panel is
		// applied: default values for each parameter, a report refresh, every page of a paged
		// report, then header and footer function replacement.
		generateParamPanelStandby(clientId, reportBO.getParameterPanel(), new OfflineRmiCallback(generator)
		{
			@Override
			protected void callbackInternal() throws ServletException, IOException
			{
				for (String paramId: reportBO.getParameterPanel().getParams().keySet())
				{
					// Uses the panel's own client id, not the report's, matching the default-value
					// calls made in the loop above.
					OlapOfflineHandler.this.rmi("ParameterPanelService", "getOlapParamDefaultValue", new Object[]{reportBO.getParameterPanel().getClientId(), paramId});
				}
				OlapOfflineHandler.this.rmi("CompositeService", "refreshOlapReportInPage", new Object[]{clientId, OlapOfflineHandler.this.pageId});
				
				// For paged reports, each page's refreshDefine result is placed under its own
				// "Paging.N" object, starting at N = 1.
				if (reportBO.isPaging())
				{
					OlapOfflineHandler.this.rmi("OlapQueryClientService", "directToPage", new Object[]{clientId, 1});
					int index = 1;
					// Saves the generator's current call object so it can be put back after each
					// page.
					JSONObject current = OlapOfflineHandler.this.generator.json_offline_current_rmis;
					JSONObject defineRmi = new JSONObject();
					// Points the generator's current call object at a new "Paging.N" object for
					// the refreshDefine call, then restores the saved one. Each page's entry is
					// therefore a sibling in the saved object.
					OlapOfflineHandler.this.generator.json_offline_current_rmis.put("Paging." + index, defineRmi);
					OlapOfflineHandler.this.generator.json_offline_current_rmis = defineRmi;
					OlapOfflineHandler.this.rmi("OlapQueryClientService", "refreshDefine", new Object[]{clientId});
					OlapOfflineHandler.this.generator.json_offline_current_rmis = current;
					// Requests pages 2, 3 and so on, and stops only when the report's start index
					// reads 0 after a page request. For example, if that happens after page 3,
					// entries Paging.1 to Paging.3 exist.
					while (true)
					{
						index++;
						OlapOfflineHandler.this.rmi("OlapQueryClientService", "directToPage", new Object[]{clientId, index});
						defineRmi = new JSONObject();
						OlapOfflineHandler.this.generator.json_offline_current_rmis.put("Paging." + index, defineRmi);
						OlapOfflineHandler.this.generator.json_offline_current_rmis = defineRmi;
						OlapOfflineHandler.this.rmi("OlapQueryClientService", "refreshDefine", new Object[]{clientId});
						OlapOfflineHandler.this.generator.json_offline_current_rmis = current;
						if (reportBO.getStartIndex() == 0){
							break;
						}
					}
				}
				// Header and footer text are each sent for function replacement only when
				// non-empty.
				if (!StringUtil.isNullOrEmpty(reportBO.getHead()))
					OlapOfflineHandler.this.rmi("OlapQueryClientService", "replaceAllFunc", new Object[]{clientId, reportBO.getHead()});
				if (!StringUtil.isNullOrEmpty(reportBO.getTail()))
					OlapOfflineHandler.this.rmi("OlapQueryClientService", "replaceAllFunc", new Object[]{clientId, reportBO.getTail()});
			}
		});
		
		// Charts are optional; a null list skips all chart requests.
		List<IChartBO> charts = reportBO.getCharts();
		if (charts != null)
		{
			for (IChartBO chart: charts)
			{
				ChartDefine chartDefine = chart.getChartDefine();
				
				// Chart macros are keyed by the chart's client id, its resource id and its define
				// id.
				rmi("MacroService", "getMacroModules", new Object[]{chart.getClientId(), chartDefine.getResId(), chartDefine.getId(), "chartRefresh"});
				
				rmi("MacroService", "findCommonModule", new Object[]{chartDefine.getResId(), "system.utils.JMClientUtils", "ClientSide"});
				rmi("MacroService", "getMacroModulesWithInPage", new Object[]{chart.getClientId(), chartDefine.getResId(), pageId});
				rmi("ChartService", "getChartData", new Object[]{chart.getClientId()});
				
				// Theme, color and map requests depend on the chart definition JSON; without it
				// only the macro and data calls above are made.
				JSONObject defineObj = chartDefine.getChartDefineJSONObject();
				if (defineObj != null)
				{
					// Begin 主题
					String theme = null;
					JSONObject chartEx = defineObj.optJSONObject("chartex");
					if (chartEx != null)
						theme = chartEx.optString("theme");
					// An empty or "SYSTEM" theme falls back to the ECHARTS_THEME system setting.
					// If the result is still empty or "NULL", no theme is requested; for example,
					// chartex theme "SYSTEM" with the setting "NULL" gives no getChartTheme call.
					if (StringUtil.isNullOrEmpty(theme) || "SYSTEM".equals(theme))
						theme = SystemConfigService.getInstance().getValue("ECHARTS_THEME"); // ChartDefine中没有设置主题则取系统配置
					if (!StringUtil.isNullOrEmpty(theme) && !"NULL".equals(theme))
					{
						rmi("ChartService", "getChartTheme", new Object[]{theme});
					}
					// End

					// Begin 自定义颜色
					String colorThemeId = null;
					if (chartEx != null)
						colorThemeId = chartEx.optString("colorThemeId");
					// A color theme is fetched only for a non-empty id other than "NULL".
					if (!StringUtil.isNullOrEmpty(colorThemeId) && !"NULL".equals(colorThemeId))
					{
						rmi("ChartService", "getChartColorsById", new Object[]{colorThemeId});
					}
					// End

					// Begin 地图
					JSONObject cdatasObj = defineObj.optJSONObject("chartDatas");
					// A map is fetched only when mapIdType is "mapId" and a non-empty mapId is
					// present.
					if (cdatasObj != null && "mapId".equals(cdatasObj.optString("mapIdType")))
					{
						String mapAreaId = cdatasObj.optString("mapId");
						if (!StringUtil.isNullOrEmpty(mapAreaId))
						{
							rmi("ChartService", "getChartMap", new Object[]{mapAreaId});
						}
					}
					// End
				}
			}
		}
	}
	@Override
	public void close(OfflineHandlerStatus status) throws ServletException, IOException
	{
		// Removes the macro association first, then closes the report client, both using the
		// client id stored by open.
		rmi("MacroService", "removeAssociatedModule", new Object[]{status.getClientId()});
		rmi("OlapQueryClientService", "close", new Object[]{status.getClientId()});
	}
}
