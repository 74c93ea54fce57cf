/* Stand-in for the BI server's output parameter: a name, its child parameter ids and its data source. */
package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.List;

public class OutputParameter {
	public static class DataSource {
		private final String name;

		public DataSource(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	private final String name;
	private final List<Object> children = new ArrayList<Object>();
	private final DataSource dataSource;

	public OutputParameter(String name, String childId, String dataSourceName) {
		this.name = name;
		children.add(childId);
		this.dataSource = dataSourceName == null ? null : new DataSource(dataSourceName);
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("rawtypes")
	public List getChildren() {
		return children;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
