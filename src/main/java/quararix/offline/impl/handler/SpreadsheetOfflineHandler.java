/*
 * Packages a spreadsheet report into an offline bundle by replaying its server rendering inside
 * the current request and writing pages, scripts, images and recorded remote-call answers to the
 * generator's offline output stream. The catalog entry point sets up the generator's request,
 * session and stream, opens the shell page and any embedded sub-resources, records macro and
 * configuration answers, then hands each resource to the status-based process. That process
 * renders once, or once per parameter combination through the standby callback, via refreshHTML,
 * which forwards to the report servlet and unpacks its reply. outputParameterIds must be filled
 * before the final process so only output parameters are rendered.
 */
package quararix.offline.impl.handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import quararix.catalogtree.ICatalogElement;
import quararix.config.ISystemConfig;
import quararix.config.SystemConfigService;
import quararix.decisionpanel.DecisionPanelModule;
import quararix.fake.FakeHttpResponse;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.querydata.GridData;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.macro.MacroService;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.IOfflineOutputStream;
import quararix.offline.OfflineFileType;
import quararix.offline.OfflineModule;
import quararix.offline.impl.OfflineGenerator;
import quararix.offline.impl.OfflineRmiCallback;
import quararix.offline.impl.RMIKey;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.state.IStateModule;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * Handles only catalog elements of type SPREADSHEET_REPORT; for any other type the catalog process
 * returns false and writes nothing.
 */
public class SpreadsheetOfflineHandler extends OfflineHandler implements OfflineHandler.ResourceOfflineHandler {
	/**
	 * Ids of the report's output parameters, filled by the catalog process; while null every panel
	 * parameter is rendered and ordered, once set only listed ids are, and an empty set lets none
	 * through.
	 */
	private Set<String> outputParameterIds;
	
	/**
	 * Paging state for list reports, read by the forwarded request wrapper on each servlet call:
	 * pageId starts at 0 and op stays null on the first call, then carries the page request JSON.
	 */
	private class ListReportParams {
		private int pageId = 0;
		private String op;
	}
	
	public SpreadsheetOfflineHandler(OfflineGenerator generator) {
		super(generator);
	}

	/**
	 * Prepares one resource before processing: downloads its scripts and images and, for a status
	 * without a clientId, opens its query, binds its parameter panel and records its macro
	 * modules.
	 */
	@Override
	public void open(OfflineHandlerStatus status) throws ServletException, IOException {
		// Scripts and the report template go through the GBK download variant, images through the
		// plain one.
		downloadGBKResources(new String[] {
			"js/quararix/spreadsheetreport/SpreadsheetReportCommand.js",
			"js/quararix/spreadsheetreport/SpreadsheetReport.js",
			"js/bof/decisionpanel/Portal/Dashlet/Portlet/SpreadsheetPortlet.js",
			
			"js/quararix/spreadsheetreport/SpreadsheetReport.html",
			"js/bof/macro/CommonMacroExecutor.js",
			"js/quararix/spreadsheetreport/macro/SpreadsheetMacroExecutor.js",
		});
		downloadResources(new String[] {
			"img/list.png",
			"img/spreadsheet/refresh.png",
			"img/spreadsheet/loading_background.png",
			"img/spreadsheet/loading.gif",
			"img/spreadsheet/arrow.png"
		});
		
		// Only a status without a clientId is opened here; one that already has a clientId keeps
		// its query and panel, and open then only downloads resources.
		if(status.getClientId() == null) {
			// The current RMI record is saved so openQueryInPage is recorded into the 'default'
			// map, and the handler's own record is restored once the panel is read.
			JSONObject currentRmi = generator.json_offline_current_rmis;
			generator.json_offline_current_rmis = generator.json_offline_rmis_map.getJSONObject("default");
			// The ssreport_included flag is on the request only for the openQueryInPage call and
			// is removed right after it.
			OfflineModule.getInstance().getStateModule().getRequest().setAttribute("ssreport_included", Boolean.TRUE);
			JSONObject context = JSONObject.fromString(rmi(true, "SpreadsheetReportModule", "openQueryInPage", new Object[] {
				status.getId(), generator.offlineResources.getPageId()
			}));
			OfflineModule.getInstance().getStateModule().getRequest().removeAttribute("ssreport_included");
			// The reply wraps its value as result[0], which carries the new clientId and the
			// session key under which its parameter panel is stored.
			context = context.getJSONArray("result").getJSONObject(0);
			status.setClientId(context.getString("clientId"));
			IParameterPanel parameterPanel = (IParameterPanel) OfflineModule.getInstance().getStateModule().getSessionAttribute(context.getString("parameterPanelClientId"));
			status.setParameterPanel(parameterPanel);
			generator.json_offline_current_rmis = currentRmi;
			//绑定模块注册
			MacroService.getInstance().addAssociatedModule(status.getClientId(),generator.offlineResources.getPageId());
			
			// Modules for every listed event are gathered first and processed after the loop.
			IMacroService macroService = DecisionPanelModule.getInstance().getMacroService();
			List<IMacroModule> modules = new ArrayList<IMacroModule>();
			// 获取当前组件的所有事件宏
			String[] events = new String[] {"onRender", "onRenderReport", "onParamValueChanged", "onBeforeOutput" , "onLinkClick", "onChartClick", "onWriteBackInsertedRow", "onWriteBackCellValueChanged", "onWriteBackSavedData" };
			// For each event the service call supplies the modules, while the two rmi calls record
			// answers under two argument shapes: (clientId, resource id, component type, event)
			// and (clientId, page id, resource id, event).
			for(String event : events) {
				// 获取当前组件的某个事件宏
				modules.addAll(macroService.getMacroModules(status.getClientId(), status.getId(), "spreadsheetReport", event));
				// 变更rmis
				rmi("MacroService", "getMacroModules", new Object[] {status.getClientId(), status.getId(), "spreadsheetReport", event});
				// 变更rmis map
				rmi("MacroService", "getMacroModules", new Object[] {status.getClientId(), generator.offlineResources.getPageId(), status.getId(), event});
			}
			// 处理所有的事件宏
			for(IMacroModule module : modules) {
				processMacroModule(status.getId(), module, status);
			}
		}
	}

	/**
	 * Renders the resource into the bundle and records its parameter-to-page map as a
	 * getCurrentParamToPageMap answer, then records chart service answers.
	 */
	@Override
	public void process(OfflineHandlerStatus status) throws ServletException, IOException {
		// paramToPage collects, per rendered parameter set, its page counts and render index; it
		// is also put in the status attributes so it is reachable from the status.
		downloadGlobalRes();
		Map<String, int[]> paramToPage = new HashMap<String, int[]>();
		Map<String, String> styleMap = new HashMap<String, String>();
		status.getAttributes().put("paramToPage", paramToPage);
		// With no panel or an empty one the report renders once with callCount 0; the request is
		// then ended and restarted before the next step.
		if(status.getParameterPanel() == null || status.getParameterPanel().getParams().isEmpty()) {
			IStateModule stateModule = OfflineModule.getInstance().getStateModule();
			HttpServletRequest request = stateModule.getRequest();
			refreshHTML(status, paramToPage, styleMap, 0);
			stateModule.doEndRequest(request);
			stateModule.doStartRequest(request);
		} else {
			// Otherwise generateParamPanelStandby drives the callback, and each call renders under
			// its own callCount, so each parameter set's files land in a separate folder.
			generateParamPanelStandby(status.getClientId(), status.getParameterPanel(), new OfflineRmiCallback(generator) {
				@Override
				public void callbackInternal() throws ServletException, IOException {
					IStateModule stateModule = OfflineModule.getInstance().getStateModule();
					HttpServletRequest request = stateModule.getRequest();
					refreshHTML(status, paramToPage, styleMap, callCount);
					stateModule.doEndRequest(request);
					stateModule.doStartRequest(request);
				}
			});
		}
		// The collected map is stored as the answer to getCurrentParamToPageMap for this client,
		// wrapped with retCode 0 in the same shape as a live reply.
		RMIKey rmiKey = new RMIKey("SpreadsheetReportModule", "getCurrentParamToPageMap", status.getClientId());
		JSONObject json = new JSONObject();
		json.put("retCode", 0);
		json.put("result", paramToPage);
		generator.json_offline_current_rmis.put(rmiKey.toString(), json.toString());
		processECharts();
	}

	/**
	 * Undoes open: removes the macro association and calls closeQuery through rmi with the same
	 * flag used for openQueryInPage.
	 */
	@Override
	public void close(OfflineHandlerStatus status) throws ServletException, IOException {
		MacroService.getInstance().removeAssociatedModule(status.getClientId());
		rmi(true, "SpreadsheetReportModule", "closeQuery", new Object[] {status.getClientId()});
	}

	/**
	 * Adds nothing to the base initialization.
	 */
	@Override
	public void init(String pageId, IOfflineOutputStream os) throws ServletException, IOException {
		super.init(pageId, os);
	}

	/**
	 * Renders one parameter set into the bundle; its record goes into paramToPage keyed by the
	 * JSON of the parameter values. List reports loop, one forwarded call per page, until the end
	 * marker appears or offlineMaxPage is reached; other reports take a single pass.
	 */
	private void refreshHTML(OfflineHandlerStatus status, Map<String, int[]> paramToPage, Map<String, String> styleMap, int callCount) throws IOException, ServletException {
		// One buffer collects both forwarded outputs in each pass; the list loop resets it between
		// pages.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		FakeHttpResponse response = new FakeHttpResponse(out);
		response.setCharacterEncoding("UTF-8");

		final String requestUrl = "ssreportServlet?refreshType=HTML&resid=" + status.getId() + "&clientId=" + status.getClientId();
		JSONArray array = new JSONArray();

		// Values are serialized as {id, value, displayValue, name} objects; when
		// outputParameterIds is set only those ids are sent, in set iteration order. The same
		// string becomes the paramToPage key.
		if(status.getParameterPanel() != null) {
			if(outputParameterIds != null) {
				for(String id : outputParameterIds) {
					IParameter parameter = status.getParameterPanel().getParameter(id);
					JSONObject obj = new JSONObject();
					obj.put("id", id);
					obj.put("value", parameter.getValue());
					obj.put("displayValue", parameter.getDisplayValue());
					obj.put("name", parameter.getName());
					array.put(obj);
				}
			}
			else {
				for(Map.Entry<String, IParameter> entry : status.getParameterPanel().getParams().entrySet()) {
					JSONObject obj = new JSONObject();
					obj.put("id", entry.getKey());
					obj.put("value", entry.getValue().getValue());
					obj.put("displayValue", entry.getValue().getDisplayValue());
					obj.put("name", entry.getValue().getName());
					array.put(obj);
				}
			}
		}
		
		// The query context stored in session under the clientId supplies the report type, the
		// active sheet and, after a zip reply, sheetPageCounts.
		JSONObject context = JSONObject.fromObject(generator.session.getAttribute(status.getClientId()));
		
		// reportType 1 marks a list report, the only kind that pages here.
		boolean listReport = context.optJSONObject("settings").optInt("reportType") == 1;

		final String paramsInfo = array.toString();
		final ListReportParams listReportParams = listReport ? new ListReportParams() : null;
		boolean end = false;
		// Default limit is 10 pages; a configured SPREAD_SHEET_REPORT_OFFLINE_MAX_PAGE replaces
		// it, and a non-numeric value makes parseInt throw NumberFormatException.
		int offlineMaxPage = 10;
		//离线报表不支持无限页
		if(listReport){
			ISystemConfig config = FreeQueryModule.getInstance().getSystemConfigService().getSystemConfig("SPREAD_SHEET_REPORT_OFFLINE_MAX_PAGE");
			if (config != null) {
				offlineMaxPage = Integer.parseInt(config.getValue());
			}
		}
		// Each pass forwards to the servlet, then to the attachment URL, writes the result and,
		// for list reports, advances the page.
		while(true) {
			// The wrapper forces a POST to the report URL, answers the paramsInfo attribute with
			// this set's values, and for list reports overrides pageId and op in both getParameter
			// and getParameterMap so either lookup sees the current page.
			generator.request.getRequestDispatcher(requestUrl).forward(new HttpServletRequestWrapper(generator.request) {
				@Override
				public String getMethod() {
					return "POST";
				}
				
				@Override
				public String getRequestURI() {
					return requestUrl;
				}
				
				@Override
				public Object getAttribute(String name) {
					if(name.equals("paramsInfo"))
						return paramsInfo;
					return super.getAttribute(name);
				}
				
				@SuppressWarnings("rawtypes")
				@Override
				public Map getParameterMap() {
					if(listReportParams != null) {
						// The wrapped map is copied before adding the two entries because the
						// Servlet API returns the parameter map as unmodifiable.
						Map m = new HashMap(super.getParameterMap());
						m.put("pageId", Integer.toString(listReportParams.pageId));
						m.put("op", listReportParams.op);
						return m;
					}
					return super.getParameterMap();
				}
				
				@Override
				public String getParameter(String name) {
					if(listReportParams != null) {
						if(name.equals("pageId")) {
							return Integer.toString(listReportParams.pageId);
						}
						if(name.equals("op")) {
							return listReportParams.op;
						}
					}
					return super.getParameter(name);
				}
			}, response);
			// A new response over the same buffer makes the attachment output follow the HTML
			// output in data.
			response.flushBuffer();
			response = new FakeHttpResponse(out);
			response.setCharacterEncoding("UTF-8");
			String attachmentURL = "ssreport/htmls/" + status.getClientId() + "/attachment";
			// The attachment forward is a GET whose URI is rebuilt under the context path and
			// /vision/.
			generator.request.getRequestDispatcher(attachmentURL).forward(new HttpServletRequestWrapper(generator.request) {
				@Override
				public String getMethod() {
					return "GET";
				}
				
				@Override
				public String getRequestURI() {
					return generator.request.getContextPath() + "/vision/" + attachmentURL;
				}
				
				@Override
				public Object getAttribute(String name) {
					return super.getAttribute(name);
				}
			}, response);
			response.flushBuffer();
			// optInt yields 0 when activeSheetIndex is missing, so file names fall back to
			// sheet_0.
			Integer activeSheetIndex = context.optInt("activeSheetIndex");
			byte[] data = out.toByteArray();
			// A leading 'P' is taken as a zip archive, whose data starts with the PK signature,
			// and unpacked by processHTMLs; any other reply is treated as one UTF-8 HTML page.
			if(data.length > 0 && data[0] == 'P') // zip: PK
			{
				end = processHTMLs(status, styleMap, callCount, data, listReport, context);
			} else {
				String htmlName;
				if(listReport) {
					// Example: client c, callCount 2, active sheet 1, page 3 gives
					// ssreport/htmls/c/2/sheet_1_3.htm; non-list reports always use page 0.
					htmlName = "ssreport/htmls/" + status.getClientId() + "/" + callCount + "/sheet_" + activeSheetIndex + "_" + listReportParams.pageId + ".htm";
				} else {
					htmlName = "ssreport/htmls/" + status.getClientId() + "/" + callCount + "/sheet_" + activeSheetIndex + "_0.htm";
				}
				String html = new String(data, "UTF-8");
				html = processStyles(styleMap, html);
				// The end marker is found by plain text search, so it must appear exactly as
				// "LIST_REPORT_END_PAGE":true in the page.
				if(listReport)
					end = html.contains("\"LIST_REPORT_END_PAGE\":true");
				generator.offlineOutputStream.startResource(htmlName);
				generator.offlineOutputStream.write(html.getBytes("UTF-8"));
				generator.offlineOutputStream.endResource();
			}
			if(listReportParams != null) {
				// pageId moves on and op is set to request the next page, e.g.
				// {"sheetListPages":[1]} after page 0; this happens before the end checks, so the
				// final pageId equals the number of pages written.
				listReportParams.pageId ++;
				listReportParams.op = "{\"sheetListPages\":[" + listReportParams.pageId + "]}";
				if (end) {
					break;
				}
				// With the limit 10, pages 0 to 9 are rendered; after page 9 pageId is 10, so a
				// notice page sheet_<n>_10.htm holding the Themaximumlimit text with {0} replaced
				// by 10 is written and pageId ends at 11.
				if(listReportParams.pageId >= offlineMaxPage){//大于最大页时，直接输出提示信息，结束循环
					generator.offlineOutputStream.startResource("ssreport/htmls/" + status.getClientId() + "/" + callCount + "/sheet_" + activeSheetIndex + "_" + (listReportParams.pageId) + ".htm");
					listReportParams.pageId ++;
					String html = StringUtil.getLanguageValue("Themaximumlimit").replace("{0}", offlineMaxPage+"");
					generator.offlineOutputStream.write(html.getBytes("UTF-8"));
					generator.offlineOutputStream.endResource();
					break;
				}
				// The buffer is cleared so the next page's data does not include this page's
				// output.
				out.reset();
			} else {
				break;
			}
		}


		// When an index.html reported sheetPageCounts, the record is those counts with callCount
		// appended, e.g. [3,1] and callCount 2 give [3,1,2]; otherwise it is [page count,
		// callCount], with page count 0 for non-list reports. A record for the same parameter
		// string is replaced.
		JSONArray pages = context.optJSONArray("sheetPageCounts");
		if(pages != null) {
			int[] p = new int[pages.length() + 1];
			for(int i = 0;i < pages.length(); ++i) {
				p[i] = pages.getInt(i);
			}
			p[p.length - 1] = callCount;
			paramToPage.put(paramsInfo, p);
		}
		else {
			paramToPage.put(paramsInfo, new int[] {listReportParams == null ? 0 : listReportParams.pageId, callCount});
		}
	}

	/**
	 * Writes each zip entry under ssreport/htmls/<clientId>/<callCount>/ keeping its name, and
	 * returns whether a list page carried the end marker; the last top-level sheet_*.htm entry
	 * decides the result.
	 */
	private boolean processHTMLs(
			OfflineHandlerStatus status, 
			Map<String, String> styleMap, 
			int callCount,
			byte[] data,
			boolean listReport,
			JSONObject context) throws IOException, UnsupportedEncodingException, ServletException {
		ZipInputStream zip = new ZipInputStream (new ByteArrayInputStream(data));
		ZipEntry entry = zip.getNextEntry();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		boolean end = false;
		while(entry != null) {
			String entryName = entry.getName();
			String name = "ssreport/htmls/" + status.getClientId() + "/" + callCount + "/" + entryName;
			// Only top-level sheet_*.htm pages get style extraction and the end check; nested and
			// other entries are copied through a UTF-8 decode and re-encode.
			if(!entryName.contains("/") &&
					entryName.startsWith("sheet_") &&
					entryName.endsWith(".htm")) {
				int readed;
				// zip.read returns -1 at the end of the current entry, not of the whole archive.
				while((readed = zip.read(buff)) >= 0) {
					baos.write(buff, 0, readed);
				}
				String html = baos.toString("UTF-8");
				html = processStyles(styleMap, html);
				if(listReport)
					end = html.contains("\"LIST_REPORT_END_PAGE\":true");

				generator.offlineOutputStream.startResource(name);
				generator.offlineOutputStream.write(html.getBytes("UTF-8"));
				generator.offlineOutputStream.endResource();
			} else {
				int readed;
				while((readed = zip.read(buff)) >= 0) {
					baos.write(buff, 0, readed);
				}
				String html = baos.toString("UTF-8");
				// index.html holds the per-sheet page counts as a script variable; the regex
				// captures the bracketed number list, e.g. "  var sheetPageCounts = [3,1];" yields
				// [3,1], which is stored in the context for refreshHTML.
				if("index.html".equals(entryName)) {
					Pattern p = Pattern.compile("[\\s]+var[\\s]+sheetPageCounts[\\s]*=[\\s]*(\\[[\\s*\\d\\s*,?]+\\])\\s*;");
					Matcher m = p.matcher(html);
					if(m.find()) {
						String array = m.group(1);
						context.put("sheetPageCounts", JSONArray.fromString(array));
					}
				}

				generator.offlineOutputStream.startResource(name);
				generator.offlineOutputStream.write(html.getBytes("UTF-8"));
				generator.offlineOutputStream.endResource();
			}
			// The buffer is shared across entries, so it is cleared before the next one is read.
			baos.reset();
			entry = zip.getNextEntry();
		}
		return end;
	}
	
	/**
	 * Records chart service answers for the themes, color themes and map areas that rendering left
	 * in session as comma-separated attributes; an absent attribute records nothing.
	 */
	private void processECharts() throws IOException, ServletException {
		String attributeValue = (String)generator.session.getAttribute("EChartsTheme");
		if(attributeValue != null) {
			// The set drops repeated theme names and adds the configured ECHARTS_THEME; empty,
			// SYSTEM and NULL names are skipped.
			Set<String> themes = new HashSet<String>();
			if(attributeValue != "")
				themes.addAll(StringUtil.split(attributeValue, ","));
			themes.add(SystemConfigService.getInstance().getValue("ECHARTS_THEME"));
			for(String theme : themes) {
				if(!StringUtil.isNullOrEmpty(theme) && !"SYSTEM".equals(theme)
						&& !StringUtil.isNullOrEmpty(theme) && !"NULL".equals(theme)) {
					rmi("ChartService", "getChartTheme", new Object[] {theme});
				}
			}
		}
		attributeValue = (String)generator.session.getAttribute("ColorThemeId");
		if(attributeValue != null) {
			// Empty ids and NULL are skipped; every other id is passed to rmi, repeated ones
			// included.
			List<String> colorThemeIds = StringUtil.split(attributeValue, ",");
			for(String colorThemeId:colorThemeIds) {
				if(!StringUtil.isNullOrEmpty(colorThemeId) && !"NULL".equals(colorThemeId)) {
					rmi("ChartService", "getChartColorsById", new Object[] {colorThemeId});
				}
			}
		}
		attributeValue = (String)generator.session.getAttribute("mapIdType");
		if(attributeValue !=null) {
			// Map area ids skip only empty entries.
			List<String> mapAreaIds = StringUtil.split(attributeValue,",");
			for(String mapAreaId : mapAreaIds) {
				if(!StringUtil.isNullOrEmpty(mapAreaId)) {
					rmi("ChartService", "getChartMap", new Object[] {mapAreaId});
				}
			}
		}
	}
	
	/**
	 * Returns the page with its head style block moved into a shared CSS file, and downloads the
	 * conditional-formatting icon images the page refers to; a page with no <table after <body is
	 * returned unchanged.
	 */
	private String processStyles(Map<String, String> styleMap, String html) throws IOException, UnsupportedEncodingException, ServletException {
		int bodyIndex = html.indexOf("<body");
		int tableIndex = html.indexOf("<table", bodyIndex);
		if(tableIndex < 0)
			return html;
		// Only the segment from <body up to the first <table is searched for the conditional
		// formatting script.
		String sub = html.substring(bodyIndex, tableIndex);
		int formatIndex = sub.indexOf("window.conditionalFormattingsHTMLs=");
		if(formatIndex > 0) {
			formatIndex += "window.conditionalFormattingsHTMLs=".length();
			int endFormatIndex = sub.indexOf("</script>", formatIndex);
			// The JSON runs up to the next </script>; each value is an array whose index 2 holds
			// an image path.
			JSONObject json = JSONObject.fromString(sub.substring(formatIndex, endFormatIndex));
			Iterator it = json.keys();
			while(it.hasNext()) {
				String key = (String)it.next();
				JSONArray item = json.getJSONArray(key);
				String file = item.getString(2);
				// A path such as ../../../img/spreadsheet/iconset/a.png loses its ../../../ prefix
				// and is saved as ssreport/img/spreadsheet/iconset/a.png, the place that relative
				// path reaches from the page folder.
				if(file.startsWith("../../../img/spreadsheet/iconset")) {
					file = file.substring("../../../".length());
					downloadResource("ssreport/" + file, file);
				}
			}
		}
		int styleIndex = html.indexOf("<style>");
		// Only a <style> before <body is moved; its text between <!-- and --> becomes the CSS.
		if(styleIndex > 0 && styleIndex < bodyIndex) {
			int startStyleIndex = html.indexOf("<!--", styleIndex) + "<!--".length();
			int endIndex = html.indexOf("</style>", styleIndex);
			int endStyleIndex = html.lastIndexOf("-->", endIndex);
			endIndex += "</style>".length();
			String style = html.substring(startStyleIndex, endStyleIndex);
			// styleMap deduplicates by exact CSS text across all pages of one process call, so
			// identical sheets share one UUID-named file.
			String styleFile = styleMap.get(style);
			if(styleFile == null) {
				styleFile = UUIDGenerator.generate() + ".css";
				generator.offlineOutputStream.startResource("ssreport/" + styleFile);
				generator.offlineOutputStream.write(style.getBytes("UTF-8"));
				generator.offlineOutputStream.endResource();
				styleMap.put(style, styleFile);
			}
			// Pages sit at ssreport/htmls/<clientId>/<callCount>/, so ../../../ points to
			// ssreport/, where the CSS file was written.
			html = html.substring(0, styleIndex) + "<link href='../../../" + styleFile  +"' rel='stylesheet' type='text/css' />" + html.substring(endIndex);
		}
		return html;
	}
	
	@Override
	protected void addOrderParams(IParameterPanel paramPanel, Set<String> orderParams, String paramId) {
		if(outputParameterIds == null || outputParameterIds.contains(paramId)) {
			super.addOrderParams(paramPanel, orderParams, paramId);
		}
	}

	/**
	 * 获取参数默认值
	 * @return 以JSONArray值，名称，显示值为一个JSONObject封装
	 */
	private String getParamDefaultValuesStr() {
		// Builds the defaults from the offlineParams thread attribute, a JSON object keyed by
		// parameter name; returns empty text when that attribute is missing or yields no entries.
		String ret = "";
		String threadSetting = (String)OfflineModule.getInstance().getStateModule().getThreadAttribute("offlineParams");
		if(!StringUtil.isNullOrEmpty(threadSetting)) {
			JSONObject valueObj = null;
			JSONObject threadSettingObj = JSONObject.fromString(threadSetting);
			JSONArray paramArray = new JSONArray();
			for(Iterator keys = threadSettingObj.keys();keys.hasNext();) {
				String key = (String) keys.next();
				valueObj = threadSettingObj.optJSONObject(key);
				// Keys whose value is not an object are skipped; every object still adds an entry,
				// left empty when its type is neither list nor param or no standby value is found.
				if(valueObj != null) {
					String valueType = valueObj.getString("type");
					JSONObject tempObject = new JSONObject();
					// 静态列表参数
					if(valueType.equals("list")) {
						// A list uses the first row of staticList, read as [value, displayValue].
						JSONArray values = valueObj.getJSONArray("staticList");
						JSONArray firstValue = values.getJSONArray(0);
						tempObject.put("name", key);
						tempObject.put("value", firstValue.getString(0));
						tempObject.put("displayValue", firstValue.getString(1));	
					}
					// 链接参数
					else if(valueType.equals("param")){
						String paramId = valueObj.getString("paramId");
						GridData pvalues = ParamService.getInstance().getParamStandbyValue(paramId);
						if(pvalues != null) {
							int rows = pvalues.getRowsCount();
							int columns = pvalues.getColumnsCount();
							String realValue = "";
							String disValue = "";
							// The loop visits every row but keeps only the last row's values; a
							// one-column grid reuses the value as its display value.
							if(rows > 0) {
								for(int i=0;i<pvalues.getRowsCount();i++) {
									realValue = pvalues.get(i, 0).getDisplayValue();
									disValue = "";
									if(columns > 1) {
										disValue = pvalues.get(i, 1).getDisplayValue();
									}
									else {
										disValue = realValue;
									}
								}	
								tempObject.put("name", key);
								tempObject.put("value", realValue);
								tempObject.put("displayValue", disValue);			
							}
						}
					}
					paramArray.put(tempObject);
				}
			}
			if(paramArray.length() > 0)
				ret = paramArray.toString();
		}
		return ret;
	}
	
	/**
	 * Applies the report's saved paramsInfo to its parameter panel and records each matched value
	 * in generator.json_setting_paramsInfo under SettingsParamsInfoDefaultValue, keyed by entry id
	 * as [value, displayValue]. It reads the session context stored under clientId, so it must run
	 * after that client's page was opened.
	 */
	public void processSettingsParamsInfoDefaultValue(String clientId) {
		
		JSONObject context = JSONObject.fromBean(generator.session.getAttribute(clientId));
		IParameterPanel panel = (IParameterPanel) generator.session.getAttribute(context.getString("parameterPanelClientId"));
		String p = context.getJSONObject("settings").getString("paramsInfo");
		JSONArray paramsInfo = new JSONArray();
		if(!StringUtil.isNullOrEmpty(p)) {
			paramsInfo = JSONArray.fromString(p);
			Map<String, IParameter> paramMap = panel.getParams();
			for(Map.Entry<String, IParameter> parameter : paramMap.entrySet()) {
				for(int j = 0;j < paramsInfo.length(); ++j) {
					JSONObject json = paramsInfo.getJSONObject(j);
					// A parameter matches by id or by name; when several entries match, the last
					// one sets the panel value while the recorded default keeps the first.
					if(json.optString("id").equals(parameter.getValue().getId()) || json.optString("name").equals(parameter.getValue().getName())) {
						parameter.getValue().setValue(json.getString("value"), json.getString("displayValue"));
						JSONObject settingsParamsInfoDefaultValue = new JSONObject();
						if(generator.json_setting_paramsInfo.has("SettingsParamsInfoDefaultValue")){
							settingsParamsInfoDefaultValue = generator.json_setting_paramsInfo.getJSONObject("SettingsParamsInfoDefaultValue");
							if(!settingsParamsInfoDefaultValue.has(json.optString("id"))){
								JSONArray values = new JSONArray();
								values.put(json.getString("value"));
								values.put(json.getString("displayValue"));
								settingsParamsInfoDefaultValue.put(json.optString("id"), values);
							}
						}else{
							JSONArray values = new JSONArray();
							values.put(json.getString("value"));
							values.put(json.getString("displayValue"));
							settingsParamsInfoDefaultValue.put(json.optString("id"), values);
						}
						generator.json_setting_paramsInfo.put("SettingsParamsInfoDefaultValue", settingsParamsInfoDefaultValue);
					}
				}
			}
		}
	}
	
	@Override
	public boolean process(ICatalogElement catalog, OfflineFileType type, OutputStream os) throws IOException, ServletException {
		// Non-spreadsheet catalog entries are declined with false before anything is written.
		if(!catalog.getType().equals("SPREADSHEET_REPORT"))
			return false;
		
		// Request and session come from the state module and are shared through the generator with
		// every download and rmi call.
		generator.request = OfflineModule.getInstance().getStateModule().getRequest();
		generator.session = OfflineModule.getInstance().getStateModule().getSession();
		
		// A fresh stream of the requested file type is named by alias, or by name when the alias
		// is empty, and published on the generator.
		offlineOutputStream = type.newInstance();
		String alias = catalog.getAlias();
		if(StringUtil.isNullOrEmpty(alias))
			alias = catalog.getName();
		offlineOutputStream.init(os, alias);
		generator.offlineOutputStream = offlineOutputStream;
		String clientId = UUIDGenerator.generate();
		
		//获取当前线程参数默认值，保存在请求属性中
		String defaultValues = getParamDefaultValuesStr();
		// Set only when defaults exist, and before the shell page is fetched so that fetch runs
		// with them on the request.
		if(!StringUtil.isNullOrEmpty(defaultValues)) {
			generator.request.setAttribute("paramsInfo", defaultValues);
		}
		
		// The shell page is saved as index.html, fetched from openresource.jsp in offline mode
		// without a toolbar under the new clientId.
		downloadResource("index.html", "openresource.jsp?offline=true&showtoolbar=false&resid=" + catalog.getId() + "&clientId=" + clientId);
		
		processSettingsParamsInfoDefaultValue(clientId);
		
		// getSubResources lists the report's embedded areas; the array is also exposed as the
		// urlAreas request attribute.
		JSONObject urlMap = JSONObject.fromString(rmi(true, "SpreadsheetReportModule", "getSubResources", new Object[] {catalog.getId()}));
		JSONArray urlAreas = (JSONArray)urlMap.get("result");
		generator.request.setAttribute("urlAreas", urlAreas);
		// Each area except WEBURL gets its own clientId, published as client_<resid>, its own
		// <resid>.html page opened with hasParent=true, and a full process run before the main
		// report.
		for(int i = 0; i < urlAreas.length(); ++i) {
			String subClientId = UUIDGenerator.generate();
			JSONObject area = urlAreas.getJSONObject(i);
			if(StringUtil.equals(area.optString("type"), "WEBURL")) {
				continue;
			}
			String subResId = area.optString("resid");
			generator.request.setAttribute("client_" + subResId, subClientId);
			OfflineHandlerStatus subStatus = new OfflineHandlerStatus(urlAreas.getString(i), subResId, subClientId);
			downloadResource(subResId + ".html", "openresource.jsp?offline=true&showtoolbar=false&resid=" + subResId + "&hasParent=true&clientId=" + subClientId);
			JSONObject context = JSONObject.fromBean(generator.session.getAttribute(subClientId));
			IParameterPanel panel = (IParameterPanel) generator.session.getAttribute(context.optString("parameterPanelClientId"));
			subStatus.setParameterPanel(panel);
			// The current RMI record becomes the 'default' map before each process, the map open
			// switches to when it opens a query.
			generator.json_offline_rmis_map.put("default", generator.json_offline_current_rmis);
			process(subStatus);
		}
		OfflineHandlerStatus status = new OfflineHandlerStatus(catalog.getId(), catalog.getId(), clientId);
		// getSystemConfigs is recorded so the bundle holds its answer.
		rmi("ConfigClientService","getSystemConfigs");
		
		/** 处理动态生成的事件宏 */
		String[] events = new String[] {"onRender", "onRenderReport", "onParamValueChanged", "onBeforeOutput" , "onLinkClick", "onChartClick", "onWriteBackInsertedRow", "onWriteBackCellValueChanged", "onWriteBackSavedData", "beforeRenderer", "afterRenderer" };
		// Modules for all events of the main resource come from one service call, and each is
		// processed.
		IMacroService macroService = DecisionPanelModule.getInstance().getMacroService();
		// 获取当前组件的所有事件宏
		List<? extends IMacroModule> modules = macroService.getMacroModulesWithAllEvents(status.getClientId(), status.getId());
		// 变更rmis
		for(IMacroModule module : modules) {
			processMacroModule(status.getId(), module, status);
		}
		// Both macro lookups are also stored by hand: the rmi reply's result array is rewrapped
		// with retCode 0 under its RMIKey, only when the parsed reply is non-null.
		RMIKey allEventsRmiKey = new RMIKey("MacroService", "getMacroModulesWithAllEvents", status.getClientId(), status.getId());
		String allEventsContent = rmi("MacroService", "getMacroModulesWithAllEvents", new Object[]{status.getClientId(), status.getId()});
		JSONObject macroModulesRet = JSONObject.fromObject(allEventsContent);
		if(macroModulesRet != null) {
			JSONObject allEventsJson = new JSONObject();
			JSONArray macroModules = macroModulesRet.getJSONArray("result");
			allEventsJson.put("retCode", 0);
			allEventsJson.put("result", macroModules);
			generator.json_offline_current_rmis.put(allEventsRmiKey.toString(), allEventsJson.toString());
		}

		RMIKey byResIdRmiKey = new RMIKey("MacroService", "getMacroModulesByResId", status.getId());
		String byResIdContent = rmi("MacroService", "getMacroModulesByResId", new Object[]{status.getId()});
		macroModulesRet = JSONObject.fromObject(byResIdContent);
		if(macroModulesRet != null) {
			JSONObject byResIdJson = new JSONObject();
			JSONArray macroModules = macroModulesRet.getJSONArray("result");
			byResIdJson.put("retCode", 0);
			byResIdJson.put("result", macroModules);
			generator.json_offline_current_rmis.put(byResIdRmiKey.toString(), byResIdJson.toString());
		}
		
		JSONObject context = JSONObject.fromBean(generator.session.getAttribute(clientId));
		// Unless includejs=false, global resources are downloaded and pending offline resources
		// flushed; the mobile page panel is added only for paged or list reports.
		if(!"false".equals(generator.request.getParameter("includejs"))) {
			downloadGlobalRes();
			JSONObject settings = context.optJSONObject("settings");
			if(settings != null && (settings.optInt("paging") != 0 || settings.optInt("reportType") == 1)) {
				downloadGBKResource("js/ext/IPad/MobilePagePanel.js");
				downloadGBKResource("js/ext/IPad/MobilePagePanel.template");
			}
			generator.flushOfflineResources();
		}
		
		// outputParameterIds is rebuilt from the context before the main process, so refreshHTML
		// and addOrderParams see only these ids; a report without outputParameters gets an empty
		// set.
		outputParameterIds = new HashSet<String>();
		JSONArray outputParameters = context.optJSONArray("outputParameters");
		if(outputParameters != null) {
			for(int i = 0;i < outputParameters.length();++i) {
				JSONObject p = outputParameters.getJSONObject(i);
				outputParameterIds.add(p.getString("id"));
			}
		}
		
		IParameterPanel panel = (IParameterPanel) generator.session.getAttribute(context.getString("parameterPanelClientId"));
		
		//按id或name将paramsInfo中的值设置到参数上
		String p = context.getJSONObject("settings").getString("paramsInfo");
		// Same matching as processSettingsParamsInfoDefaultValue, applied to the main panel
		// without recording defaults; an empty paramsInfo leaves the panel untouched.
		JSONArray paramsInfo = new JSONArray();
		if(!StringUtil.isNullOrEmpty(p)) {
			paramsInfo = JSONArray.fromString(p);
			Map<String, IParameter> paramMap = panel.getParams();
			for(Map.Entry<String, IParameter> parameter : paramMap.entrySet()) {
				for(int j = 0;j < paramsInfo.length(); ++j) {
					JSONObject json = paramsInfo.getJSONObject(j);
					if(json.optString("id").equals(parameter.getValue().getId()) || json.optString("name").equals(parameter.getValue().getName())) {
						parameter.getValue().setValue(json.getString("value"), json.getString("displayValue"));
					}
				}
			}
		}
		
		
		status.setParameterPanel(panel);
		generator.json_offline_rmis_map.put("default", generator.json_offline_current_rmis);
		// The main report is processed last, after the default RMI map is refreshed.
		process(status);		
		// Page relations collected during processing are written as pagerelation.json only when
		// any exist.
		if(status.getRelationPageList().size() > 0) {
			JSONArray content = JSONArray.fromCollection(status.getRelationPageList());
			generator.offlineOutputStream.startResource("pagerelation.json");
			generator.offlineOutputStream.write(content.toString().getBytes("UTF-8"));
			generator.offlineOutputStream.endResource();
		}
		// closeQuery is recorded as a plain retCode 0 answer, and recorded calls are flushed
		// before the stream closes.
		RMIKey rmiKey = new RMIKey("SpreadsheetReportModule", "closeQuery", clientId);
		JSONObject json = new JSONObject();
		json.put("retCode", 0);
		generator.json_offline_current_rmis.put(rmiKey.toString(), json.toString());
		generator.flushRmis();
		offlineOutputStream.close();
		// BIZVIEW_OUTPUT_PARAMS is cleared from session once the bundle is closed.
		generator.session.setAttribute("BIZVIEW_OUTPUT_PARAMS", null);
		return true;
	}
	
	/**
	 * Downloads the shared runtime: images, styles and libraries by plain copy, then scripts
	 * through the GBK variant. It is called from process for every resource and from the catalog
	 * process unless includejs is false.
	 */
	public void downloadGlobalRes() throws IOException, ServletException {
		downloadResources(new String[] {
				"js/Offline.js",
				"js/freequery/lang/JSLoader.js",
				"img/list.png",
				"img/tree/loading.png",
				"img/spreadsheet/refresh.png",
				"img/spreadsheet/loading_background.png",
				"img/spreadsheet/loading.gif",

				"img/mobileselect.png",
				"js/mui/picker.html",
				"js/mui/datepicker.html",
				"js/mui/mui.js",
				"js/mui/mui.min.css",
				"img/spreadsheet/arrow.png",
				"js/mui/mui.picker.css",
				"js/mui/mui.picker.js",
				"js/mui/mui.poppicker.css",
				"js/mui/mui.dtpicker.css",
				"js/mui/mui.poppicker.js",
				"js/mui/mui.dtpicker.js",
				
				"js/thirdparty/easyui/dist/easyui.css",
				"js/thirdparty/easyui/dist/icon.css",
				"js/thirdparty/scrollbar/perfect_scrollbar.css",
				"img/button/button_right_move.png",
				"img/button/button_left_move.png",
				"img/button/button_all_add.png",
				"img/button/button_all_del.png",
				"img/tree/M1.gif",
				"img/tree/M2.gif",
				"img/tree/P1.gif",
				"img/tree/P2.gif",
				"img/tree/P1.png",
				"img/tree/L1.png",
				"img/tree/L1.gif",
				"img/tree/L2.png",
				"img/tree/L2.gif",
				"img/tree/L4.gif",
				"img/tree/L5.gif", 
				"img/catalogtree/MEMBER.png",
				"js/thirdparty/easyui/dist/images/combo_arrow.png",
				"mobilemulticomboboxpanel.html",
				"js/thirdparty/jqueryMobile/jquery.mobile-1.3.2.min.js",
				"js/thirdparty/jqueryMobile/jquery.mobile-1.3.2.min.css",
				"js/thirdparty/jquery/jquery.js",
				"js/thirdparty/jqueryMobile/images/ajax-loader.gif",
				"img/tree/CheckBoxUnChecked.png",
				"img/tree/M2.png",
				"img/tree/CheckBoxChecked.png",
				"img/layer/icon.png",
				"img/echarts/lines3D/Hkj-elqpe1.jpg",
				"css/multicalendar.css",
				"css/dropdowncontrol.css",
				"js/thirdparty/swiper/swiper.js",
				"js/thirdparty/swiper/swiper.css"
				
		});
		
		// bof_merge.css is produced by its JSP and stored under the .css name.
		downloadResource("css/bof_merge.css", "css/bof_merge.css.jsp");
		// PopupMenu.js and popowner.html are stored from the replacements in js/offlineFakeJs
		// instead of their live sources.
		downloadGBKResource("js/freequery/menu/PopupMenu.js", "js/offlineFakeJs/OfflinePopupMenu.js");
		downloadGBKResource("popowner.html", "js/offlineFakeJs/popowner.html");
		
		// Chart, spreadsheet report, macro, parameter control and URL-jump scripts loaded by the
		// offline page.
		downloadGBKResources(new String[] { 
				"js/freequery/lang/lang.js", 
				"js/freequery/lang/domutils.js",
				"js/freequery/lang/EventAgent.js",
				"js/freequery/lang/eventutil.js",
				"js/freequery/lang/registry.js",
				"js/thirdparty/jquery/jquery.js",
				"js/quararix/chart/ServerChartView.js",
				"js/quararix/chart/ChartMacroMenuCmd.js",
				"js/quararix/chart/abstract/AbstractChartView.js",
				"js/quararix/EChartsDisplayMode.js",
				"js/quararix/echarts/ECharts.js",
				"js/freequery/lang/Class.js",
				"js/quararix/chart/AbstractChart.js",
				"js/quararix/chart/ChartViewUtil.js",
				"js/quararix/echarts/EChartsView.js",
				"js/thirdparty/echarts/min/echarts.js",
				"js/thirdparty/echarts/min/echarts-wordcloud.js",
				"js/thirdparty/echarts/min/echarts-gl.js",
				"js/thirdparty/bmap/api.js",
				"js/thirdparty/echarts/min/bmap.js",
				"js/thirdparty/easyui/dist/jquery-easyui-min.js",
				"js/thirdparty/scrollbar/perfect_scrollbar.js",
				"js/thirdparty/layer/layer.js",
				"js/thirdparty/layer/extend/layer.ext.js",
				"js/freequery/lang/CustomEvent.js",
				"js/freequery/control/logger.js",
				"js/Configuration.js",
				
				"js/quararix/spreadsheetreport/SpreadsheetReport.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_Floating.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_Mobile.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_Modify.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_Paging.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_Shapes.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_Controls.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_WaterMark.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_MobileAdapter.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_ECharts.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_CellSendData.js",
				"js/quararix/spreadsheetreport/SpreadsheetReport_OP.js",
				"js/bof/macro/CommonMacroExecutor.js",
				"js/quararix/spreadsheetreport/macro/SpreadsheetMacroExecutor.js",
				"js/quararix/spreadsheetreport/SpreadsheetReportWriteBack.js",
				
				"js/freequery/control/ListPanel.js",
				"js/freequery/dialog/dialogFactory.js",
				"js/bof/macro/services/MacroService.js",
				"js/freequery/common/util.js",
				"js/freequery/widget/Module.js",
				"js/freequery/query/ParameterPanel.js",
				"js/freequery/common/DealBackspaceKey.js",
				"js/MacroServiceStub.js.stub",
				"js/freequery/control/ComboBox.js",
				"js/ext/IPad/IPadComboBox.js",
				"js/ext/IPad/IPadDatePicker.js",
				"js/freequery/control/ParameterAutoComboBox.js",
				"js/freequery/control/AutoComboBox.js",
				"js/freequery/control/AutoCompleteBox.js",
				"js/freequery/control/ParameterAutoCompleteBox.js",
				"js/freequery/control/DropDownBox.js",
				"js/freequery/control/ListDialog.js",
				"js/freequery/control/DialogSelector.js",
				"js/freequery/control/DialogSelector.html",
				"js/freequery/dialog/BaseDialogEx.js",
				"js/freequery/dialog/BaseDialogEx.html",
				"js/freequery/control/ListOptions.js",
				"js/freequery/control/TabPages.js",
				"js/freequery/control/Listview.js",
				"js/freequery/control/AbstractOptions.js",
				"js/freequery/control/ListViewSearchBar.js",
				"js/freequery/control/ListViewSearchBar.html",
				"js/freequery/control/DropDownTree.js",
				"js/freequery/control/DropDownTreePanel.js",
				"js/freequery/tree/ParameterTree.js",
				"js/freequery/control/MultiCalendar.js",
				"js/freequery/control/WeekCalendarWrapper.js", 
				"js/freequery/control/YearCalendarWrapper.js", 
				"js/freequery/thirdparty/UUIDGenerator.js",
				
				"js/ext/IPad/MobilePagePanel.js",
				"js/ext/IPad/MobilePagePanel.template",
				"js/quararix/spreadsheetreport/TreeSpreadsheetReport.js",
				"js/quararix/spreadsheetreport/CollapsableSpreadsheetReport.js",
				"js/quararix/spreadsheetreport/macro/XmdJmpMacroSpreadsheetReportObj.js",
				
				"js/bof/olapquery/param/OlapParamDropDownTree.js",
				"js/bof/olapquery/param/OlapParamTreePanel.js",
				"js/bof/olapquery/param/OlapParamTree.js",
				"js/bof/olapquery/param/OlapParamTreeNode.js",
				"js/freequery/tree/CatalogTree.js",
				"js/freequery/tree/CatalogTreeNode.js",
				"js/ext/IPad/IPadMultiComboBox.js",
				"js/freequery/control/MobileMultiComboBoxPanel.js",
				"js/freequery/control/DateCalendarWrapper.js",
				"js/freequery/control/TreeOptions.js",
				"js/freequery/control/YearCalendarWrapper.js",
				"js/freequery/control/HalfYearCalendarWrapper.js",
				"js/freequery/control/QuarterCalendarWrapper.js",
				"js/freequery/control/MonthCalendarWrapper.js",
				"js/freequery/control/WeekCalendarWrapper.js",
				"js/freequery/control/TenDaysCalendarWrapper.js",
				"js/freequery/control/DateCalendarWrapper.js",
				"js/bof/macro/views/Openner.js", 
				//加URL跳转
				"js/freequery/common/FrameView.js",
				"js/freequery/common/LocationBar.js",
				"js/freequery/sysresource/URLLinkCommand.js",
				"js/tools/CrossDomainBridge.js"	, //URL跳转加载
				"js/freequery/tree/ParameterTreeSearchParts.js",//URL跳转加载
				"js/freequery/tree/ParameterTreeNode.js",//URL跳转加载
				"js/freequery/menu/PopupMenu.js",//URL跳转加载
				"js/freequery/tree/TreeView.js",//URL跳转加载
				"js/freequery/tree/TreeNode.js",//URL跳转加载
				"js/freequery/lang/compatutil.js",//URL跳转加载
				"js/freequery/control/DropDownPanel.js",
				//加异常保存
				"js/thirdparty/printStackTrace.js",
				"js/freequery/control/TreeDialog.js",
				//加滚动条的上下滚动
				"js/thirdparty/marquee/marquee.js",
				//加js/freequery/common/modalWindow.js
				"js/freequery/common/modalWindow.js",
				//加js/freequery/widget/Module2.js
				"js/freequery/widget/Module2.js"
		} );
	}

}
