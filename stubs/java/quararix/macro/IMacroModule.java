/* Stand-in for the BI server's macro module interface. */
package quararix.macro;

public interface IMacroModule {
	String getScript();
}
