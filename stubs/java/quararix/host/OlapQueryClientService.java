/* Stand-in for the BI server's OlapQueryClientService: paging of an open OLAP query. */
package quararix.host;

import quararix.olap.OlapQueryService;

public class OlapQueryClientService {
	/** Moves the query's start index to the page, back to 0 past its last page. */
	public void directToPage(String clientId, int page) {
		OlapQueryService.getInstance().getOlapQueryBO(clientId).directToPage(page);
	}
}
