/* Stand-in for the BI server's macro module types. */
package quararix.macro;

public enum ModuleType {
	ClientSide
}
