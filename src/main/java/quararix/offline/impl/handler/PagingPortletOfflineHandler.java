/*
 * Adds the paging portlet's own files to offline output: its script through the GBK download path
 * and the iPad and iPhone stylesheets through the ordinary one. After that, the inherited open
 * logic runs.
 */
package quararix.offline.impl.handler;

import java.io.IOException;

import javax.servlet.ServletException;

import quararix.offline.IOfflineOutputStream;
import quararix.offline.impl.OfflineGenerator;

/**
 * Support Paging Portlet Offline
 */
public class PagingPortletOfflineHandler extends OfflineHandler{

	public PagingPortletOfflineHandler(OfflineGenerator generator) {
		super(generator);
	}

	@Override
	public void init(String pageId, IOfflineOutputStream os) throws ServletException, IOException {
		super.init(pageId, os);
	}
	
	@Override
	public void open(OfflineHandlerStatus status) throws ServletException, IOException {
		// The portlet script is fetched through the GBK variant of the download, kept apart from
		// the stylesheets on the next line, which use the ordinary download.
		downloadGBKResources(new String[]{"js/ext/portlet/PagingPortlet.js"});
		downloadResources(new String[] {"css/ipad.css", "css/iphone.css"});
		// Delegates last, so these extra resources are requested before the base open step runs.
		super.open(status);
	}

	

}
