/*
 * Handles a URL item offline by sending one remote call for its link, keyed by the item's id.
 */
package quararix.offline.impl.handler;

import java.io.IOException;

import javax.servlet.ServletException;

import quararix.offline.impl.OfflineGenerator;

public class URLOfflineHandler extends OfflineHandler {
	public URLOfflineHandler(OfflineGenerator generator) {
		super(generator);
	}
	
	@Override
	public void process(OfflineHandlerStatus status) throws ServletException, IOException {
		// A single remote call to the URL link service, with the status id as its only argument.
		// The result is not used here.
		rmi("UrlLinkService", "getURLLink", new Object[] { status.getId() });
	}
	
}
