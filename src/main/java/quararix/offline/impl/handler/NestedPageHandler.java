/*
 * Handles a nested page by making the catalog rmi call for its resource node and recording the
 * page id as a related page on the status.
 */
package quararix.offline.impl.handler;

import java.io.IOException;

import javax.servlet.ServletException;

import quararix.offline.impl.OfflineGenerator;

public class NestedPageHandler extends OfflineHandler {
	public NestedPageHandler(OfflineGenerator generator) {
		super(generator);
	}
	@Override
	public void process(OfflineHandlerStatus status) throws ServletException, IOException {
		String pageId = status.getId();
		rmi("CatalogService", "getResourceNodeById", new Object[] { pageId });
		status.addRelationPage(pageId);
	}
}
