/* Stand-in for the BI server's parameter value bean. */
package quararix.param;

public class ParameterBean {
	private String value;
	private String displayValue;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
