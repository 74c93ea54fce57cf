/*
 * Generates an offline package for a page or catalog element and writes it as named resources into
 * an `IOfflineOutputStream` chosen by the file type. An element with children is generated child
 * by child, each with fresh per-page state, followed by a `children.json` and an `index.html`
 * frame that links the children. For each page, `downloadPageResources` builds a handler map keyed
 * by resource type. It then runs the PAGE handlers first, then the handlers for each resource id
 * that `offlineResources` collected, and closes the PAGE handlers last. Handlers share this
 * object's public fields: the output stream, the request, and the JSON maps that `fakeRmi` fills
 * and that the two flush methods serialize at the end of each page.
 */
package quararix.offline.impl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.config.SystemConfigService;
import quararix.decisionpanel.portal.IDashlet;
import quararix.decisionpanel.portal.IPage;
import quararix.decisionpanel.portal.OfflineResources;
import quararix.decisionpanel.portal.PortalModule;
import quararix.decisionpanel.portal.portlet.IPortletsDefiniens;
import quararix.decisionpanel.portal.repository.PageDAO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.IOfflineOutputStream;
import quararix.offline.OfflineFileType;
import quararix.offline.OfflineModule;
import quararix.offline.OfflineResourceType;
import quararix.offline.impl.handler.DashboardOfflineHandler;
import quararix.offline.impl.handler.FreeReportOfflineHandler;
import quararix.offline.impl.handler.NestedPageHandler;
import quararix.offline.impl.handler.OfflineHandler;
import quararix.offline.impl.handler.OfflineHandlerStatus;
import quararix.offline.impl.handler.OlapOfflineHandler;
import quararix.offline.impl.handler.OltpOfflineHandler;
import quararix.offline.impl.handler.PageOfflineHandler;
import quararix.offline.impl.handler.URLOfflineHandler;
import quararix.oltp.FreeQueryModule;
import quararix.pool.BusinessViewBOPool;
import quararix.repository.DAOModule;
import quararix.repository.SystemConfig;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class OfflineGenerator {
	public HttpServletRequest request;
	public HttpSession session;
	public IOfflineOutputStream offlineOutputStream;
	/**
	 * Published as the "OfflineResources" request attribute; the id lists read from it after the
	 * PAGE handlers have processed decide which other handlers run.
	 */
	public OfflineResources offlineResources;
	/**
	 * In the child-page branch this map is not reset between children, so each child's
	 * `offline_resources.js` also holds the entries of the children before it.
	 */
	public JSONObject json_offline_resources = new JSONObject(); //用于存储所有的资源
	/**
	 * Maps a key to an RMI result map; `generate` always puts `json_offline_current_rmis` under
	 * "default", which is where `fakeRmi` writes.
	 */
	public JSONObject json_offline_rmis_map = new JSONObject();  //用于存储所有的rmi结果
	public JSONObject json_offline_current_rmis = new JSONObject(); //用于存储当前rmi的结果
	public JSONObject json_setting_paramsInfo = new JSONObject(); 
	public JSONObject json_portletRmi;
    /**
     * Overridden by the OFFLINE_MAXPAGE setting in the constructor, and likewise `maxCrossJoin` by
     * OFFLINE_MAXTOTAL; a non-numeric setting makes the constructor throw `NumberFormatException`.
     */
    public int maxPageNum = 10; //最大分页数量
    public int maxCrossJoin = 50; //制作表格时的分页数量
	/**
	 * Keys are `OfflineResourceType` names, "NESTEDPAGE", or the names of portlet definitions;
	 * `initHandlers` rebuilds the map for every page.
	 */
	public Map<String, List<OfflineHandler>> handlersMap;	
	
	public String defaultPageParamSetting; //页面参数默认设置
	
	public OfflineGenerator()
	{
		//名称固定
		SystemConfig configObj = SystemConfigService.getInstance().getSystemConfig("OFFLINE_MAXPAGE");
		if(configObj!=null && !StringUtil.isNullOrEmpty(configObj.getValue()))
		{
			maxPageNum = Integer.parseInt(configObj.getValue());
		}
		
		//名称固定
		configObj = SystemConfigService.getInstance().getSystemConfig("OFFLINE_MAXTOTAL");
		if(configObj!=null && !StringUtil.isNullOrEmpty(configObj.getValue()))
		{
			maxCrossJoin = Integer.parseInt(configObj.getValue());
		}
	}
	
	public String getDefaultPageParamSetting() {
		return defaultPageParamSetting;
	}

	public void setDefaultPageParamSetting(String defaultPageParamSetting) {
		this.defaultPageParamSetting = defaultPageParamSetting;
	}

	private boolean needDebug = false;

	public boolean isNeedDebug() {
		return needDebug;
	}

	public void setNeedDebug(boolean needDebug) {
		this.needDebug = needDebug;
	}
	
	/**
	 * Without a matching catalog element, the id must name a page, because its alias or name is
	 * read unconditionally.
	 */
	public void generate(String pageId, OfflineFileType type, OutputStream os) throws IOException, ServletException {
		String alias = null;
		boolean hasChild = false;
		
		ICatalogElement catalog = OfflineModule.getInstance().getCatalogTreeModule().getCatalogElementById(pageId);
		if(catalog == null)
		{
			IPage page = PageDAO.getInstance().getById(pageId);
			alias = page.getAlias();
			if (StringUtil.isNullOrEmpty(alias)) {
				alias =page.getName();
			}
		}else
		{
			alias = catalog.getAlias();
			if(StringUtil.isNullOrEmpty(alias))
				alias = catalog.getName();
			hasChild = catalog.isHasChild();
		}
		// The stream has to be created and initialised with the package name before any handler
		// writes resources to it.
		offlineOutputStream = type.newInstance();
		offlineOutputStream.init(os, alias);
		// The request and session come from the module's state, not from a servlet call, so
		// attributes set here are visible to the handlers.
		request = OfflineModule.getInstance().getStateModule().getRequest();
		session = OfflineModule.getInstance().getStateModule().getSession();
		
		if(hasChild)
		{
			JSONArray children = new JSONArray();
			String first="";
			List<? extends ICatalogElement> childElements = OfflineModule.getInstance().getCatalogTreeModule().getChildElements(pageId);
			for(ICatalogElement child : childElements)
			{
				// Per-child state is reset for each child; the "offline_pageId" attribute makes
				// `flushRmis` write `offline_rmis_<childId>.js`, so the children's files do not
				// overwrite one another.
				offlineResources = new OfflineResources();
				request.setAttribute("OfflineResources", offlineResources);
				this.json_offline_rmis_map = new JSONObject();
				this.json_offline_current_rmis = new JSONObject();
				this.json_offline_rmis_map.put("default", this.json_offline_current_rmis);
				request.setAttribute("offline_pageId", child.getId());
				downloadPageResources(child.getId());
				children.put(JSONObject.fromBean(child));
				// The first child's id becomes the iframe's initial page; with no children it
				// stays "" and the src is "index_.html".
				if(first.equals(""))
					first = child.getId();
			}
			offlineOutputStream.startResource("children.json");
			offlineOutputStream.write(children.toString().getBytes("UTF-8"));
			offlineOutputStream.endResource();
			
			offlineOutputStream.startResource("index.html");
			// The writer is flushed and never closed, so the underlying resource stays open until
			// `endResource`.
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(offlineOutputStream.getOutputStream(),"UTF-8"));
			pw.println("<HTML>");
			pw.println("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
			pw.println("<link href='css/bof_merge.css' rel='stylesheet' type='text/css' />");
			pw.print("<body style='margin:0px'><table style='height:100%;width:100%' cellSpacing='0' cellPadding='0'><tr><td>");
			pw.print("<iframe style='width:100%;height:100%;border: 0px' id='mainIFrame' name='mainIFrame' src='index_"+escapeHtml(first)+".html'></iframe>");
			pw.print("</td></tr><tr style='height:30px'><td noWrap><div style='overflow :auto'>");
			// The separator goes only between links: three children give "A | B | C".
			for(int i=0;i<childElements.size();i++){
				ICatalogElement child = childElements.get(i);
				String childAlias = child.getAlias();
				if (StringUtil.isNullOrEmpty(childAlias)) {
					childAlias =child.getName();
				}
				pw.print("<a href='index_"+escapeHtml(child.getId())+".html' target='mainIFrame'>"+escapeHtml(childAlias)+"</a>");
				if(i!=childElements.size()-1)
					pw.print(" | ");
			}
			pw.print("</div></td></tr></table></body></html>");
			pw.flush();
			offlineOutputStream.endResource();
		}else
		{
			offlineResources = new OfflineResources();
			request.setAttribute("OfflineResources", offlineResources);
			this.json_offline_resources = new JSONObject();
			this.json_offline_rmis_map = new JSONObject();
			this.json_offline_current_rmis = new JSONObject();
			this.json_offline_rmis_map.put("default", this.json_offline_current_rmis);
			downloadPageResources(pageId);
		}
		// Closed only after all pages and index files have been written.
		offlineOutputStream.close();
	}

	/**
	 * Escapes the five HTML-special characters so that ids and aliases can go in attribute values
	 * and text, for example "R&D's" becomes "R&amp;D&#39;s"; null becomes "".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private void downloadPageResources(String pageId) throws IOException, ServletException {
		// A fresh handler set is created for each page, so no handler instance is shared across
		// children.
		this.initHandlers(pageId);
		
		// 收集相关页面的 destPageId
		List<String> spRelationPageList = new ArrayList<String>();
		
		// 设置 根据选择 参数 //程序执行顺序的依赖 不要改动
		OfflineHandlerStatus status = new OfflineHandlerStatus(null, pageId, null);
		// `status` is reassigned for every resource below, so the page-level status is kept here;
		// the PAGE handlers are closed with it only at the end, after it has received all related
		// pages.
		OfflineHandlerStatus pageStatus = status;
		// Every PAGE handler is opened before any of them processes; the id lists the later loops
		// iterate are read only after this.
		for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.PAGE.toString())) {
			h.open(status);
		}
		for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.PAGE.toString())) {
			h.process(status);
		}
		// 处理关系型
		for (String clientId : this.offlineResources.getSimpleReportClientIds()) {
			String dashletId = (String) this.offlineResources.getDashletMap().get(
					clientId);
			status = new OfflineHandlerStatus(dashletId, null, clientId);
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.OLTP.toString())) {
				h.open(status);
			}
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.OLTP.toString())) {
				h.process(status);
			}
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.OLTP.toString())) {
				h.close(status);
			}
		}
		// 处理olap
		for (String queryId : this.offlineResources.getOlapQueryIds()) {
			String dashletId = (String) this.offlineResources.getDashletMap().get(
					queryId);
			status = new OfflineHandlerStatus(dashletId, queryId, null);
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.OLAP.toString())) {
				h.open(status);
			}
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.OLAP.toString())) {
				h.process(status);
			}
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.OLAP.toString())) {
				h.close(status);
			}
		}
		// 处理dashboard
		for (String clientId : this.offlineResources.getDashboardClientIds()) {
			String dashletId = (String) this.offlineResources.getDashletMap().get(
					clientId);
			status = new OfflineHandlerStatus(dashletId, null, clientId);
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.DASHBOARD.toString())) {
				h.open(status);
			}
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.DASHBOARD.toString())) {
				h.process(status);
				// After each dashboard handler's `process`, the business-view pool is told the
				// request ended, using the request held by `FreeQueryModule`'s state.
				BusinessViewBOPool.getInstance().onEndRequest(
						FreeQueryModule.getInstance().getStateModule().getRequest());
			}
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.DASHBOARD.toString())) {
				h.close(status);
			}
		}

		for (String resId : this.offlineResources.getUrlResIds()) {
			String dashletId = (String) this.offlineResources.getDashletMap().get(
					resId);
			status = new OfflineHandlerStatus(dashletId, resId, null);
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.URL.toString())) {
				h.open(status);
			}
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.URL.toString())) {
				h.process(status);
			}
			
			// 处理 dashlet 自身配置的离线处理器
			processDashletOfflineHandler(dashletId,status);
			
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.URL.toString())) {
				h.close(status);
			}
			// Related pages from URL and portlet resources are gathered here and only attached to
			// the page status just before the PAGE handlers close.
			spRelationPageList.addAll(status.getRelationPageList());
		}

		// process free report offlineHandler
		for (String resId : this.offlineResources.getFreeReportResIds()) {
			String dashletId = (String) this.offlineResources.getDashletMap().get(
					resId);
			status = new OfflineHandlerStatus(dashletId, resId, null);
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.FREE_REPORT.toString())) {
				h.open(status);
			}
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.FREE_REPORT.toString())) {
				h.process(status);
			}
			for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.FREE_REPORT.toString()))
				h.close(status);
		}

		// process portlet defiens
		for (String queryId : this.offlineResources.getNonSystemResIds()) {
			// The resource's type string selects the handler list registered under a portlet
			// definition's name; ids with no registered or no non-empty list are skipped.
			String type = (String) this.offlineResources.getQueryIDTypeMap().get(queryId);
			List<OfflineHandler> exHandlers = this.handlersMap.get(type);
			if (exHandlers != null && exHandlers.size() > 0) {
				String dashletId = (String) this.offlineResources.getDashletMap().get(queryId);
				status = new OfflineHandlerStatus(dashletId, queryId, null);
				for (OfflineHandler h : exHandlers) {
					h.open(status);
				}
				for (OfflineHandler h : exHandlers) {
					h.process(status);
				}
				for (OfflineHandler h : exHandlers)
					h.close(status);

				// collect page list
				spRelationPageList.addAll(status.getRelationPageList());
			}
		}

		// 收集到的 destPageId 放入主页面
		pageStatus.getRelationPageList().addAll(spRelationPageList);
		
		for (OfflineHandler h: this.handlersMap.get(OfflineResourceType.PAGE.toString())) {
			h.close(pageStatus);
		}

		// destory handlers
		for (List<OfflineHandler> hs : this.handlersMap.values()) {
			for (OfflineHandler h : hs) {
				h.destroy();
			}
		}

		// Flushing comes after all handlers have run, so every `fakeRmi` result recorded during
		// this page is included.
		this.flushOfflineResources();
		this.flushRmis();
	}

	/**
	 * Every built-in handler except `NestedPageHandler` is initialised with the page id and the
	 * current output stream. Portlet handlers are loaded by class name through a constructor
	 * taking `OfflineGenerator`; one that fails to load or initialise is printed and skipped. Each
	 * is registered under the definition's name, replacing any earlier entry with the same key,
	 * including a built-in one.
	 */
	@SuppressWarnings("unchecked")
	private void initHandlers(String pageId) throws ServletException,
			IOException {
		this.handlersMap = new HashMap<String, List<OfflineHandler>>();
		List<OfflineHandler> handlers = new ArrayList<OfflineHandler>();

		// init PageOfflineHandler
		OfflineHandler handler = new PageOfflineHandler(this);
		handler.init(pageId, this.offlineOutputStream);
		handlers.add(handler);
		this.handlersMap.put(OfflineResourceType.PAGE.toString(), handlers);

		// init OltpOfflineHandler
		handlers = new ArrayList<OfflineHandler>();
		handler = new OltpOfflineHandler(this);
		handler.init(pageId, this.offlineOutputStream);
		handlers.add(handler);
		this.handlersMap.put(OfflineResourceType.OLTP.toString(), handlers);

		// init OlapOfflineHandler
		handlers = new ArrayList<OfflineHandler>();
		handler = new OlapOfflineHandler(this);
		handler.init(pageId, this.offlineOutputStream);
		handlers.add(handler);
		this.handlersMap.put(OfflineResourceType.OLAP.toString(), handlers);

		// init URLOfflineHandler
		handlers = new ArrayList<OfflineHandler>();
		handler = new URLOfflineHandler(this);
		handler.init(pageId, this.offlineOutputStream);
		handlers.add(handler);
		this.handlersMap.put(OfflineResourceType.URL.toString(), handlers);

		// init DashboardOfflineHandler
		handlers = new ArrayList<OfflineHandler>();
		handler = new DashboardOfflineHandler(this);
		handler.init(pageId, this.offlineOutputStream);
		handlers.add(handler);
		this.handlersMap.put(OfflineResourceType.DASHBOARD.toString(), handlers);
		
		// init NestedPageHandler
		handlers = new ArrayList<OfflineHandler>();
		handler = new NestedPageHandler(this);
		handlers.add(handler);
		this.handlersMap.put("NESTEDPAGE", handlers);
		
		// init FreeReportOfflineHandler
		handlers = new ArrayList<OfflineHandler>();
		handler = new FreeReportOfflineHandler(this);
		handler.init(pageId, this.offlineOutputStream);
		handlers.add(handler);
		this.handlersMap.put(OfflineResourceType.FREE_REPORT.toString(), handlers);
		
		// init other offlineHandler
		for (IPortletsDefiniens define : PortalModule.getInstance()
				.getPortletsDefiniens()) {
			String className = define.getOfflineHandlerClass();
			if (!StringUtil.isNullOrEmpty(className)) {
				try {
					Class<OfflineHandler> clz = (Class<OfflineHandler>) DAOModule.classLoader
							.loadClass(className);
					OfflineHandler exHandler = clz.getConstructor(
							OfflineGenerator.class).newInstance(this);
					exHandler.init(pageId, this.offlineOutputStream);

					handlers = new ArrayList<OfflineHandler>();
					handlers.add(exHandler);
					this.handlersMap.put(define.getName(), handlers);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Every dashlet with this id is checked: its content XML is parsed and the "offlineHandler"
	 * attribute is read from the first child of the root element. The named handler runs a full
	 * init/open/process/close/destroy cycle with its own status, and its related pages are added
	 * to the caller's status. Any failure is rethrown as `QuararixException`, unlike the
	 * print-and-skip handling in `initHandlers`.
	 */
	private void processDashletOfflineHandler(String dashletId,OfflineHandlerStatus status) {

		for (IDashlet dashlet : this.offlineResources.getPageBO()
				.getDashletInfo()) {
			if (dashlet.getId().equals(dashletId)) {
				String content = dashlet.getContent();
				Document doc = XmlUtility.parse(content);
				Element portletElement = (Element) doc.getDocumentElement().getFirstChild();
				String handlerClass = portletElement.getAttribute("offlineHandler");
				
				if (!StringUtil.isNullOrEmpty(handlerClass)) {
					try {
						Class<OfflineHandler> clz = (Class<OfflineHandler>) DAOModule.classLoader.loadClass(handlerClass);
						OfflineHandler handler = clz.getConstructor(OfflineGenerator.class).newInstance(this);
						handler.init(this.offlineResources.getPageBO().getPageInfo().getId(),
								this.offlineOutputStream);
						
						OfflineHandlerStatus newStatus = new OfflineHandlerStatus(status.getDashletId(),status.getId(),
								null);
						
						handler.open(newStatus);
						handler.process(newStatus);
						handler.close(newStatus);
						handler.destroy();
						
						status.getRelationPageList().addAll(newStatus.getRelationPageList()); //汇聚 RelationLink to parent
						
					} catch (Exception ex) {
						throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, ex);
					}
				} 
			}
		}
	}
	
	
	public void fakeRmi(String fakeResult, String className, String methodName,Object... params) {
		// The key is the `RMIKey` string built from the class, method and arguments, and the
		// result lands in the "default" RMI map that `flushRmis` writes.
		String rmiKey = new RMIKey(className, methodName, params).toString();
		this.json_offline_current_rmis.put(rmiKey, fakeResult);
	}
	
	public void fakeRmi(String fakeKey, String fakeResult) {
		this.json_offline_current_rmis.put(fakeKey, fakeResult);
	}
	
	void fakeRmi(JSONObject targetMap, String fakeKey, String fakeResult) {
		targetMap.put(fakeKey, fakeResult);
	}
	
	/**
	 * Same keying as above, but the result goes into a map the caller supplies instead of the
	 * current RMI map.
	 */
	public void fakeRmi(JSONObject targetMap,String fakeResult, String className, String methodName,Object... params) {
		String rmiKey = new RMIKey(className, methodName, params).toString();
		targetMap.put(rmiKey, fakeResult);
	}
	
	/**
	 * Emits a script that assigns the collected resources to `window.bof_offline_resources`.
	 */
	public void flushOfflineResources() throws IOException{
		this.offlineOutputStream.startResource("offline_resources.js");
		String content = "window.bof_offline_resources = \r\n"+this.json_offline_resources.toString()+";\r\n";
		this.offlineOutputStream.write(content.getBytes("UTF-8"));
		this.offlineOutputStream.endResource();
	}
	
	public void flushRmis() throws IOException{
		// The attribute is set only in the child-page branch of `generate`; without it, the file
		// is the plain `offline_rmis.js`.
		String pageId = (String)request.getAttribute("offline_pageId");
		if(pageId == null)
			this.offlineOutputStream.startResource("offline_rmis.js");
		else
			this.offlineOutputStream.startResource("offline_rmis_"+pageId+".js");
		String content = "window.offline_rmis_map = \r\n"+this.json_offline_rmis_map.toString()+";\r\n";
		this.offlineOutputStream.write(content.getBytes("UTF-8"));
		// The second statement exposes the "default" map as `window.offline_current_rmis`, the map
		// that `fakeRmi` filled.
		content = "window.offline_current_rmis = window.offline_rmis_map['default'];\r\n";
		this.offlineOutputStream.write(content.getBytes());
		this.offlineOutputStream.endResource();
	}
}
