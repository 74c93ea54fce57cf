/* Stand-in for the BI server's chart interface. */
package quararix.chart;

import quararix.chart.define.ChartDefine;

public interface IChartBO {
	ChartDefine getChartDefine();

	String getClientId();
}
