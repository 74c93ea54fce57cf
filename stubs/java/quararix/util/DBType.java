// Stand-in for the BI server's DBType.
package quararix.util;

public enum DBType { H2 }
