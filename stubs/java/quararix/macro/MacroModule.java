/* Stand-in for the BI server's macro module: a script bound to a resource and an event. */
package quararix.macro;

public class MacroModule implements IMacroModule {
	private String resId;
	private String event;
	private String script;

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}
}
