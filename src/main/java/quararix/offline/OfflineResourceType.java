package quararix.offline;

/**
 * Kinds of resources that can be exported offline.
 */
public enum OfflineResourceType {
    PAGE,//页面转静态
    OLTP,//普通报表等oltp报表的离线
    OLAP,//即席的离线
    FREE_REPORT,//自由报表的离线
    DASHBOARD,//仪表盘的离线放入页面中
    URL,//输入网址类型的页面离线，把网址放页面中进行离线导出
    OTHER//其他的还没定类型的
}
