/* Stand-in for the BI server's decision panel module types. */
package quararix.decisionpanel.moduleref;

public enum ModuleType {
	OLAP
}
