/*
 * Builds an offline package for a requested page or catalog element and sends it as a file
 * download. The id comes from `pageId`, or from `resId` when that is absent. The id
 * "spreadsheetGlobal" goes straight to `SpreadsheetGlobalOfflineHandler`. Other ids pass a
 * permission check and then a page lookup: a stored `Page` is built by `OfflineGenerator`,
 * otherwise a catalog element is offered to dynamically loaded resource handlers. Every result is
 * buffered in memory first, so headers, or a 403/404/500 error, can still be sent once generation
 * has finished.
 */
package quararix.offline.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.catalogtree.ICatalogElement;
import quararix.decisionpanel.portal.repository.Page;
import quararix.decisionpanel.portal.repository.PageDAO;
import quararix.offline.OfflineFileType;
import quararix.offline.OfflineModule;
import quararix.offline.impl.handler.OfflineHandler;
import quararix.offline.impl.handler.SpreadsheetGlobalOfflineHandler;
import quararix.repository.DAOModule;
import quararix.repository.HibernateUtil;
import quararix.util.StringUtil;

/**
 * 提供离线文件下载
 *
 */
public class DownloadOfflineServlet extends HttpServlet {

    private static final long serialVersionUID = -7765319422040020680L;

    /**
     * Overriding `service` rather than `doGet`/`doPost` means every HTTP method arrives here with
     * the same handling.
     */
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        // The encoding has to be set before the first `getParameter` call, or it has no effect on
        // how request parameters are decoded.
        req.setCharacterEncoding("UTF-8");
        String pageId = req.getParameter("pageId");
        String resId = req.getParameter("resId");
        String userAgent = req.getHeader("User-Agent");
        if(StringUtil.isNullOrEmpty(pageId)){
            pageId = resId;
        }
        if(StringUtil.isNullOrEmpty(pageId)){
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // Normalising to "" lets the later `contains` and `toLowerCase` calls run without null
        // checks.
        if(userAgent == null){
            userAgent = "";
        }
		// This fixed id skips the `offlineParams` handling, the permission check and the page
		// lookup; the handler gets a null catalog element and always produces ZIP output.
		if(pageId.equals("spreadsheetGlobal")){
			SpreadsheetGlobalOfflineHandler spreadsheetGlobalOfflineHandler = new SpreadsheetGlobalOfflineHandler(new OfflineGenerator());
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			try{
				// Buffering into `os` keeps the response uncommitted, so when `process` returns
				// false the 404 below can still be sent.
				if(spreadsheetGlobalOfflineHandler.process(null, OfflineFileType.ZIP, os)){
					resp.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode("Global.zip", "UTF-8"));
					resp.setContentType(OfflineFileType.ZIP.getContentType());
					os.writeTo(resp.getOutputStream());
					return;
				}
			}catch(Exception e)
			{
				e.printStackTrace();
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				return;
			}
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
        
        String paramStr = req.getParameter("offlineParams");
        if(!StringUtil.isNullOrEmpty(paramStr)){
       		// The value is URL-decoded again after the container's own parameter decoding, so a
       		// value encoded twice by the client arrives as plain text.
       		paramStr = URLDecoder.decode(paramStr,"UTF-8");
        }
        if(!StringUtil.isNullOrEmpty(paramStr)){
            // Stored per thread for the generator and its handlers to read; the success path below
            // resets it to "" once generation is done.
            OfflineModule.getInstance().getStateModule().setThreadAttribute("offlineParams", paramStr);
        }
        
        // Permission is checked before anything is loaded, so a refused id gets 403 whether or not
        // it exists.
        if(!OfflineModule.getInstance().checkOnePageOffline(pageId)){
        	resp.sendError(HttpServletResponse.SC_FORBIDDEN);
        	return;
        }

        // When no `Page` has this id, the id is tried as a catalog element instead.
        Page page = (Page) PageDAO.getInstance().load(pageId);
        if (page == null) {
        	ICatalogElement catalog = OfflineModule.getInstance().getCatalogTreeModule().getCatalogElementById(pageId);
        	if(catalog != null)
        	{
		        final String typeStr = req.getParameter("type");
		        // An absent `type` means ZIP; any other value must match an enum constant name
		        // exactly, and this `valueOf` call sits outside a try, so an unknown name
		        // propagates out of `service` as `IllegalArgumentException`.
		        OfflineFileType type = (typeStr == null) ? OfflineFileType.ZIP:OfflineFileType.valueOf(typeStr);
        		Set<String> offlineHandlers = OfflineModule.getInstance().getOfflineHandlerClass();
        		// Handlers are tried in the set's iteration order and the first whose `process`
        		// returns true answers the request; an exception from one handler is printed and
        		// the next handler is tried.
        		for (String handler : offlineHandlers) {
        		    if (!StringUtil.isNullOrEmpty(handler)) {
        		        try {
        		            Class<OfflineHandler> clz = (Class<OfflineHandler>) DAOModule.classLoader.loadClass(handler);
        		            // Only `ResourceOfflineHandler` implementations are used, and each
        		            // must have a public constructor taking an `OfflineGenerator`.
        		            if(!OfflineHandler.ResourceOfflineHandler.class.isAssignableFrom(clz))
        		            	continue;
        		            
        		        	OfflineHandler exHandler = clz.getConstructor(OfflineGenerator.class).newInstance(new OfflineGenerator());
        		        	OfflineHandler.ResourceOfflineHandler resourceHandler = (OfflineHandler.ResourceOfflineHandler)exHandler;
        		        	ByteArrayOutputStream os = new ByteArrayOutputStream();
        		        	if(resourceHandler.process(catalog, type, os)){
                                if(type.isGzip()){
                                    resp.setHeader("Content-Encoding", "gzip");
                                }
                                // For example, an empty alias with the name "Sales" and a ZIP type
                                // gives "Sales." plus `getExt()`, URL-encoded as UTF-8.
                                String alias = catalog.getAlias();
                                if (StringUtil.isNullOrEmpty(alias)) {
                                    alias = catalog.getName();
                                }
        						resp.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(alias+"."+type.getExt(), "UTF-8"));
                                resp.setContentType(type.getContentType());
                                os.writeTo(resp.getOutputStream());
                                return;
        		        	}
        		        } catch (Exception e) {
        		            e.printStackTrace();
        		        }
        		    }
        		}
        	}
            // Reached when there is neither a page nor a catalog element, or when no handler
            // accepted the element.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

       
        
        // The "ipad" request attribute is set for any User-Agent containing "Darwin", and the
        // debug switch below also forces it.
        if(userAgent.contains("Darwin")){
        	req.setAttribute("offline-User-Agent", "ipad");
        }
        String alias = page.getAlias();
        if (StringUtil.isNullOrEmpty(alias)) {
            alias = page.getName();
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OfflineGenerator g = new OfflineGenerator();
        if("YES".equals(req.getParameter("debug"))){
        	g.setNeedDebug(true);
        	req.setAttribute("offline-User-Agent", "ipad");
        }
        try {
            // The sticky session stays open for the whole generation; the rollback in `finally`
            // runs after both success and failure.
            HibernateUtil.currentStickSession();
	        final String typeStr = req.getParameter("type");
	        // Here an unknown `type` name throws inside the try, so it is logged and answered with
	        // status 500.
	        OfflineFileType type = (typeStr == null) ? OfflineFileType.ZIP:OfflineFileType.valueOf(typeStr);
            g.generate(pageId, type, os);  
            //生成完成后清空 offlineParams
            OfflineModule.getInstance().getStateModule().setThreadAttribute("offlineParams", "");
            
            if(type.isGzip()){
                resp.setHeader("Content-Encoding", "gzip");
            }
            String fileName = alias+"."+type.getExt();
            // FireFox火狐浏览器解决下载中文名文件乱码问题
            if (userAgent.toLowerCase().indexOf("firefox") > 0){
            	fileName = new String(fileName.getBytes("UTF-8"), "ISO8859-1");
            }else{
            	fileName = URLEncoder.encode(fileName, "UTF-8");
            }
			resp.setHeader("Content-Disposition", "attachment;filename=" + fileName);
            
            resp.setContentType(type.getContentType());
            os.writeTo(resp.getOutputStream());
            HibernateUtil.closeStickSession();
        } catch (Exception e) {
            Logger.getLogger(DownloadOfflineServlet.class).error(StringUtil.getLanguageValue("Errorgeneratingofflineresources") + ":" + pageId,e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }finally{
        	HibernateUtil.rollbackStickSession();
        }
        os.flush();
    }

}
