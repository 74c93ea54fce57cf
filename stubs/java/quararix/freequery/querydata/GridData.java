/* Stand-in for the BI server's query result grid. */
package quararix.freequery.querydata;

import java.util.List;

public class GridData {
	public static class Cell {
		private final String displayValue;

		public Cell(String displayValue) {
			this.displayValue = displayValue;
		}

		public String getDisplayValue() {
			return displayValue;
		}
	}

	private final List<List<String>> rows;

	public GridData(List<List<String>> rows) {
		this.rows = rows;
	}

	public int getRowsCount() {
		return rows.size();
	}

	public int getColumnsCount() {
		return rows.isEmpty() ? 0 : rows.get(0).size();
	}

	public Cell get(int row, int column) {
		return new Cell(rows.get(row).get(column));
	}
}
