/* Stand-in for the BI server's business-view pool: the stand-in keeps no per-request pool, so ending a request
 * has nothing to free. */
package quararix.pool;

import javax.servlet.http.HttpServletRequest;

public class BusinessViewBOPool {
	private static final BusinessViewBOPool instance = new BusinessViewBOPool();

	public static BusinessViewBOPool getInstance() {
		return instance;
	}

	public void onEndRequest(HttpServletRequest request) {
	}
}
