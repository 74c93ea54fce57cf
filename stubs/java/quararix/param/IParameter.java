/* Stand-in for the BI server's parameter interface. */
package quararix.param;

public interface IParameter {
	String getId();

	String getName();

	String getValue();

	String getDisplayValue();

	Object getParamValue();

	void setValue(String value, String displayValue);

	boolean isMultSelect();

	String getComponentDefine();
}
