/* Stand-in for the BI server's stored query parameter: its default value and display value. */
package quararix.freequery.repository;

public class Parameter {
	private final String id;
	private final String defaultValue;
	private final String displayValue;

	public Parameter(String id, String defaultValue, String displayValue) {
		this.id = id;
		this.defaultValue = defaultValue;
		this.displayValue = displayValue;
	}

	public String getId() {
		return id;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}
}
