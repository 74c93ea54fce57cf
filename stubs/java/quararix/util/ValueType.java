// Stand-in for the BI server's ValueType.
package quararix.util;

public enum ValueType { STRING, DATETIME, ASCII }
