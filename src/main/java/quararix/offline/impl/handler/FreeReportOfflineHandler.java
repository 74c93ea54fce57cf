/*
 * Builds the offline copy of a free report. init makes the permission rmi calls, and open opens
 * the report and stores the returned client id on the status. process relies on that client id: it
 * captures the rendered report page, points its links at locally saved resources, writes it out
 * and runs bound macros. When the report has parameters, process also replays their values into
 * the page panel and into each report bean's panel.
 */
package quararix.offline.impl.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import quararix.decisionpanel.DecisionPanelModule;
import quararix.decisionpanel.portal.IPageParam;
import quararix.fake.FakeHttpResponse;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.IOfflineOutputStream;
import quararix.offline.OfflineModule;
import quararix.offline.impl.OfflineGenerator;
import quararix.offline.impl.OfflineRmiCallback;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.param.ParameterPanelService;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class FreeReportOfflineHandler extends OfflineHandler {
	public FreeReportOfflineHandler(OfflineGenerator generator) {
		super(generator);
	}
	
	@Override
	public void init(String pageId, IOfflineOutputStream os) throws ServletException,
			IOException {
		super.init(pageId, os);
		// Nine permission checks, one per toolbar or panel function; this method never reads their
		// results.
		rmi(
				"UserService",
				"isCurUserFuncTypeAccessible",
				new Object[] { "BROWSE_FREEREPORT_STATUSPANEL" });
		rmi(
				"UserService",
				"isCurUserFuncTypeAccessible",
				new Object[] { "BROWSE_FREEREPORT_VERIFY" });
		rmi(
				"UserService",
				"isCurUserFuncTypeAccessible",
				new Object[] { "BROWSE_FREEREPORT_EXPORTEXCEL" });
		rmi(
				"UserService",
				"isCurUserFuncTypeAccessible",
				new Object[] { "BROWSE_FREEREPORT_EXPORTPDF" });
		rmi(
				"UserService",
				"isCurUserFuncTypeAccessible",
				new Object[] { "BROWSE_FREEREPORT_EXPORTWORD" });
		rmi(
				"UserService",
				"isCurUserFuncTypeAccessible",
				new Object[] { "BROWSE_FREEREPORT_PRINT" });
		rmi(
				"UserService",
				"isCurUserFuncTypeAccessible",
				new Object[] { "BROWSE_FREEREPORT_REFRESH" });
		rmi(
				"UserService",
				"isCurUserFuncTypeAccessible",
				new Object[] { "BROWSE_FREEREPORT_PAGESETTING" });
		rmi(
				"UserService",
				"isCurUserFuncTypeAccessible",
				new Object[] { "BROWSE_FREEREPORT_PARAMETERPANEL" });
	}
	@Override
	public void open(OfflineHandlerStatus status) throws ServletException, IOException {
		downloadResources(new String[] {"css/dropdowncontrol.css","css/multicalendar.css"});
		downloadGBKResources(new String[] {
				"js/freequery/report/FreeReportProcessor.js",
				"js/freequery/report/FreeReportStatusPanel.js",
				"js/freequery/control/PagePanel.js",
				"js/freequery/control/PageItem.js",
				"js/freequery/rule/FreeVerifyRule.js",
				"js/freequery/report/ReportRule.js",
				"js/freequery/rule/FreeVerifyResult.js",
				"js/bof/managereport/ManageReportService.js",
				"js/bof/managereport/ManageReportServiceStub.js.stub",
				"js/bof/macro/FreeReportMacroExecutor.js",
				"js/ResourceAdapter.js",
				"js/bof/decisionpanel/Portal/Dashlet/Portlet/FreeReportPortlet.js" });
		rmi("CatalogService", "isCatalogElementAccessible", new Object[] { status.getId(), "REF" });
		String rmiResult = rmi("ManageReportService", "openAndGetReport", new Object[] { status.getId() });
		JSONObject resultObject = JSONObject.fromString(rmiResult);
		// openAndGetReport answers with JSON whose result array holds the new client id at index
		// 0.
		String clientId = resultObject.getJSONArray("result").getString(0);
		// process reads this client id back from the status, so open must run before process.
		status.setClientId(clientId);
		rmi("CompositeService", "openComplexReport", new Object[] { clientId });
	}
	@Override
	public void process(OfflineHandlerStatus status) throws ServletException, IOException {
		String resId = status.getId();
		String clientId = status.getClientId();		
		// The report's own parameter list is fetched by resource id, and its length later decides
		// whether the parameter step runs at all.
		String rmiResult = rmi("ManageReportService", "getParamsByReportId", new Object[] { resId });
		JSONObject paramResultObject = JSONObject.fromString(rmiResult);
		JSONArray freeReportParams = paramResultObject.getJSONArray("result");
		int paramsCount = freeReportParams.length();
		//1.下载freereport HTML
		ByteArrayOutputStream freeReportOutputStream = new ByteArrayOutputStream();
		// The page is requested for the client id opened in open, with toolbars hidden; when a
		// default page parameter setting exists, it is appended as paramsInfo as it stands.
		String reportUrl = "component/report.jsp?clientId="  + clientId + "&showtoolbar=false&refresh=true&showShortToolbar=false&frompage=true";
		if (generator.getDefaultPageParamSetting() != null) {
			reportUrl += "&paramsInfo=" + generator.getDefaultPageParamSetting();
		}
		HttpServletRequest request = generator.request;
		// FakeHttpResponse sends the rendered page into freeReportOutputStream rather than the
		// real response; the same request object is used.
		request.getRequestDispatcher(reportUrl).include(
				request, new FakeHttpResponse(freeReportOutputStream));
		byte[] buff = freeReportOutputStream.toByteArray();
		String freeReportTxt = new String(buff, "UTF-8");
		// The JSLoader tag that points one directory up becomes four tags, so
		// offline_resources.js, offline_rmis.js and js/Offline.js load before JSLoader.js, which
		// is now loaded from the relative js/ path.
		freeReportTxt = freeReportTxt.replace("<script type=\"text/javascript\" src=\"../js/freequery/lang/JSLoader.js\"></script>", "<script type=\"text/javascript\" src=\"offline_resources.js\"></script><script type=\"text/javascript\" src=\"offline_rmis.js\"></script><script type=\"text/javascript\" src=\"js/Offline.js\"></script><script type=\"text/javascript\" src=\"js/freequery/lang/JSLoader.js\"></script>");
		freeReportTxt = freeReportTxt.replace("<link rel=\"stylesheet\" type=\"text/css\" href=\"css/bof_merge.css.jsp\" />","<link href=\"css/bof_merge.css\" rel=\"stylesheet\" type=\"text/css\" />");
		// Runs before the page is written, so the written HTML already points at the locally saved
		// ReportServer resources and images.
		freeReportTxt = processOPinReport(freeReportTxt);		
		// The page name comes from the client id, for example freeReport_abc.html for client id
		// abc.
		offlineOutputStream.startResource("freeReport_" + clientId + ".html");
		offlineOutputStream.write(freeReportTxt.getBytes("UTF-8"));
		offlineOutputStream.endResource();
		//2.提供离线页面获取ClientId的rmi
		rmi("ManageReportService", "getReportId", new Object[] { clientId });
		//3.处理报表中可能存在Macro,如果在报表中绑定了宏，那么需要在离线页面中提供mock rmi		
		rmi("MacroService", "getMacroModules", new Object[] { clientId, resId, "freeReport", "onRefresh" });
		IMacroService macroService = DecisionPanelModule.getInstance().getMacroService();
		// The macro module list is requested once through rmi and once directly from the macro
		// service; each module from the direct call goes to processMacroModule with the resource
		// id.
		List<? extends IMacroModule> modules = macroService.getMacroModules(clientId, resId, "freeReport", "onRefresh");
		for (IMacroModule module : modules) {
			processMacroModule(resId, module, status);			
		}
		//4.保存复杂新报表页面数据，从离线数据包中读取
		generator.fakeRmi("simplewrite__readcontent", freeReportTxt);
		//5.计算fineReport公有参数
		if (paramsCount>0) {
			// Runs only when the report declares at least one parameter; from here on, rmiResult
			// holds the bean list that is parsed after the page-panel step.
			rmi("ManageReportService", "getComplexReportParamLayoutCells", new Object[] { clientId });
			rmiResult = rmi("ManageReportService", "getSimpleReportBeanList", new Object[] { clientId });
			JSONArray paramValues = new JSONArray();
			String pagePanelId = generator.offlineResources.getPageBO().getParameterPanelId();
			// Without a page parameter panel id, the public-parameter mapping and the
			// setParamValues call are skipped.
			if (!StringUtil.isNullOrEmpty(pagePanelId) ) { //如果存在参数面板  需要走下面的逻辑
				for (int i = 0; i< freeReportParams.length(); i++) {
					JSONObject oneParam = freeReportParams.getJSONObject(i);
					String outputId = oneParam.getString("id");
					// Only report parameters whose id matches a public page parameter are carried
					// over. For example, report parameter p1 matching a public page parameter with
					// public id g1 yields {id: g1, value, displayValue, clientId: pagePanelId}.
					IPageParam pageParamInfo = getPublicParam(outputId);
					if (pageParamInfo!=null) {
						JSONObject paramValue = new JSONObject();
						paramValue.put("id", pageParamInfo.getPublicParamId());
						paramValue.put("value", oneParam.getString("value"));
						paramValue.put("displayValue", oneParam.getString("displayValue"));
						paramValue.put("clientId", pagePanelId);
						paramValues.put(paramValue);
					}
				}
				//将状态模块的Request和Session设置为当前的Request和Session
				OfflineModule.getInstance().getStateModule().setRequest(request);
				OfflineModule.getInstance().getStateModule().setSession(generator.session);				
				// The page's parameter panel is stored as a session attribute under its panel id
				// before setParamValues is sent for that id.
				OfflineModule.getInstance().getStateModule().setSessionAttribute(pagePanelId,generator.offlineResources.getPageBO().getParameterPanel());
				rmi("CompositeService", "setParamValues", 
						new Object[] { pagePanelId, paramValues });
			}
			
			JSONArray reportBeanList = JSONObject.fromString(rmiResult).getJSONArray("result");
			for (int i = 0;i < reportBeanList.length(); i++) {
				JSONObject bean = reportBeanList.getJSONObject(i);
				String panelId = bean.getString("parameterPanelId");
				final String reportBOclientId = bean.getString("clientId");
				JSONArray beanParams = bean.getJSONArray("params");
				for (int j = 0; j < beanParams.length(); j++) {
					JSONObject param = beanParams.getJSONObject(j);
					String pid = param.getString("id");
					String pValue = param.getString("value");
					String pDisValue = param.getString("displayValue");
					// For each bean parameter, the value is set on the bean's panel and related
					// output ids are requested. A standby with its own callback is then
					// registered, so one callback is created per parameter, not per bean.
					rmi( "ParameterPanelService", "setParamValue", new Object[] { panelId,pid,pValue,pDisValue });
					rmi( "ParameterPanelService", "getRelatedOutputParameterIdList", new Object[] { panelId,pid });
					final IParameterPanel parameterPanel = ParameterPanelService.getInstance().getParameterPanel(panelId);
					generateParamPanelStandby(clientId,parameterPanel,new OfflineRmiCallback(generator){
						@Override
						public void callbackInternal() throws ServletException,IOException {
							// Records a fixed not-busy answer for isServerBusy with this client
							// id.
							FreeReportOfflineHandler.this.generator.fakeRmi("{\"retCode\":0,\"result\":false}","ManageReportService", "isServerBusy", clientId);
							// Every parameter of the panel is collected and tagged with the report
							// bean's client id.
							Map<String, IParameter> paramMap = parameterPanel.getParams();
							JSONArray paramValues = new JSONArray();
							for(IParameter param : paramMap.values()){
								JSONObject paramValue = new JSONObject();
								paramValue.put("id",param.getId());
								paramValue.put("value",param.getValue());
								paramValue.put("displayValue",param.getDisplayValue());
								paramValue.put("clientId",reportBOclientId);
								paramValues.put(paramValue);
							}
							JSONArray pArray = new JSONArray();
							// The values are wrapped in an outer array so the rmi gets them as one
							// argument; fakeRmi then stores the result under the unwrapped values.
							pArray.put(paramValues);
							String scResult = FreeReportOfflineHandler.this.rmi("CompositeService", "complexReportSetParamsByParamPanel", pArray);
							FreeReportOfflineHandler.this.generator.fakeRmi(scResult,"CompositeService", "complexReportSetParamsByParamPanel", paramValues);
							for(IParameter param : paramMap.values()){
								FreeReportOfflineHandler.this.rmi( "ClientReportService", "setParamValueByParamPanel", new Object[] { reportBOclientId,param.getId(),param.getValue(),param.getDisplayValue()});
							}
							// 触发表格内容刷新
							ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
							// rnd is a fresh UUID on every callback, so each request URL differs.
							request.getRequestDispatcher("ReportServer?op=simplewrite__readcontent&sessionID=" + clientId + "&reportIndex=0&pageIndex=-1&chgpage=false&changeParam=true&rnd=" + UUIDGenerator.generate())
							.include(request, new FakeHttpResponse(tempOutputStream));
							String tableContent = new String(tempOutputStream.toByteArray(), "utf-8");
							// The refreshed table content has its ReportServer links saved locally
							// and then replaces the stored simplewrite__readcontent content.
							FreeReportOfflineHandler.this.generator.fakeRmi("simplewrite__readcontent",processOPinReport(tableContent));
						}
					});
				}
			}
		}
	}
	/**
	 * Each pattern takes the shortest text up to the next quote, so the captured group is a quoted
	 * ReportServer URL without its quotes; every match is fetched, saved as its own resource and
	 * replaced in the text.
	 */
	private String processOPinReport(String freeReportTxt) throws ServletException,IOException {
		HttpServletRequest request = generator.request;
		//处理freereport里op=resource里的ReportServer请求
		List<String> resourceList = new ArrayList<String>();
		Pattern pattern = Pattern.compile("['\"](ReportServer\\?op=resource\\&resource=.*?)['\"]");
		Matcher matcher = pattern.matcher(freeReportTxt);
		while(matcher.find()) {
			resourceList.add(matcher.group(1));
		}
		for(String resUrl : resourceList) {
			ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
			request.getRequestDispatcher(resUrl).include(
					request, new FakeHttpResponse(tempOutputStream));
			// Slashes become dashes and then the question mark becomes a slash; for example,
			// ReportServer?op=resource&resource=/a/b.png is saved as
			// ReportServer/op=resource&resource=-a-b.png.
			String savePath = resUrl.replace('/', '-');
			savePath = savePath.replace('?', '/');
			offlineOutputStream.startResource(savePath);
			offlineOutputStream.write(tempOutputStream.toByteArray());
			offlineOutputStream.endResource();
			// replace rewrites every copy of the URL, so a URL listed twice is already rewritten
			// after its first pass.
			freeReportTxt = freeReportTxt.replace(resUrl, savePath);
		}
		//处理freereport里op=image里的ReportServer请求
		List<String> imgList = new ArrayList<String>();
		// The image pass searches the text as already rewritten by the resource pass.
		pattern = Pattern.compile("['\"](ReportServer\\?op=image.*?)['\"]");
		matcher = pattern.matcher(freeReportTxt);
		while(matcher.find()) {
			imgList.add(matcher.group(1));
		}
		for(String resUrl : imgList) {
			ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
			request.getRequestDispatcher(resUrl).include(
					request, new FakeHttpResponse(tempOutputStream));
			String savePath = resUrl.replace('/', '-');
			savePath = savePath.replace('?', '/');
			offlineOutputStream.startResource(savePath);
			offlineOutputStream.write(tempOutputStream.toByteArray());
			offlineOutputStream.endResource();
			freeReportTxt = freeReportTxt.replace(resUrl, savePath);
		}
		return freeReportTxt;
	}
	
	/////////////////////////////////////////提取公用参数id
	private IPageParam getPublicParam(String outputId) {
		// Returns the first public page parameter whose id equals outputId; a null list or no
		// match gives null.
		IPageParam result = null;
		List<? extends IPageParam> pageParamInfo = generator.offlineResources.getPageBO().getParamList();
		if (pageParamInfo!=null) {
			for ( IPageParam info:pageParamInfo ) {
				if (info.getPublic2() && info.getId().equals(outputId)) {
					result = info;
					break;
				}
			}
		}
		return result;
	}
}
