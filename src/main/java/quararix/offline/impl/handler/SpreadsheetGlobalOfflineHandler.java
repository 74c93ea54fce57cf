/*
 * Writes only the shared global resources into a fresh offline output. Before any download it
 * copies the current request and session from the state module onto the shared generator. It then
 * creates an output stream from the chosen file type and hands that same stream to the generator,
 * so the resources it flushes land in it. The stream is closed even if a download fails.
 */
package quararix.offline.impl.handler;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;

import quararix.catalogtree.ICatalogElement;
import quararix.offline.OfflineFileType;
import quararix.offline.OfflineModule;
import quararix.offline.impl.OfflineGenerator;

public class SpreadsheetGlobalOfflineHandler extends SpreadsheetOfflineHandler implements OfflineHandler.ResourceOfflineHandler {
	public SpreadsheetGlobalOfflineHandler(OfflineGenerator generator) {
		super(generator);
	}

	public boolean process(ICatalogElement catalog, OfflineFileType type, OutputStream os) throws IOException, ServletException {
		// The generator's request and session must be set before the downloads below, which run on
		// the generator's shared state.
		generator.request = OfflineModule.getInstance().getStateModule().getRequest();
		generator.session = OfflineModule.getInstance().getStateModule().getSession();

		// The file type decides the output format. The same instance is stored on the handler and
		// on the generator, so both write into one stream.
		offlineOutputStream = type.newInstance();
		offlineOutputStream.init(os, "Global");
		generator.offlineOutputStream = offlineOutputStream;
		try {
			downloadGlobalRes();
			generator.flushOfflineResources();
		} finally {
			// Closing here finishes the output even when an exception propagates. True is returned
			// only when no exception occurred.
			offlineOutputStream.close();
		}

		return true;
	}
}
