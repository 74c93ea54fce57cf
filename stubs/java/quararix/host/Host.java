/* Stand-in host's wiring: what the BI server does to load the offline module (database, upgrade tasks, modules,
 * activate, content), and its embedded Jetty serving the module's servlet and the stand-in server pages. */
package quararix.host;

import java.io.File;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

import quararix.GbkJsp;
import quararix.catalogtree.CatalogTreeModule;
import quararix.framework.Framework;
import quararix.macro.MacroService;
import quararix.offline.OfflineModule;
import quararix.offline.impl.DownloadOfflineServlet;
import quararix.oltp.FreeQueryModule;
import quararix.param.ParameterPanelService;
import quararix.repository.DAOModule;
import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.scheduletask.ScheduleTaskModule;
import quararix.state.StateModule;
import quararix.usermanager.UserManagerModule;
import quararix.util.DBType;

public class Host {
	public static DAOModule daoModule;
	public static CatalogTreeModule catalogTree;
	public static StateModule stateModule;
	public static UserManagerModule userManager;

	/** Runs the module's upgrade tasks from UpgradeTask_New on, each naming the next by its new version. */
	public static void upgrade(Connection conn) throws Exception {
		String name = "quararix.offline.upgrade.UpgradeTask_New";
		while (true) {
			Class<?> clz;
			try {
				clz = Class.forName(name);
			} catch (ClassNotFoundException e) {
				return;
			}
			UpgradeTask task = (UpgradeTask) clz.getDeclaredConstructor().newInstance();
			if (!task.doUpgrade(conn, DBType.H2))
				throw new IllegalStateException(name);
			name = "quararix.offline.upgrade.UpgradeTask_" + task.getNewVersion().replace('.', '_');
		}
	}

	public static void wire(String jdbcUrl, File content) throws Exception {
		daoModule = new DAOModule(jdbcUrl, "sa", "");
		try (Connection conn = daoModule.getConnection(); Statement stat = conn.createStatement()) {
			upgrade(conn);
			if (!UpgradeHelper.isTableExists(conn, "t_fileresource"))
				stat.executeUpdate("create table t_fileresource (c_id varchar(255) primary key, c_name varchar(255), c_alias varchar(255), "
						+ "c_type varchar(255), c_content blob, c_desc varchar(255), c_setting clob, c_orgname varchar(255))");
		}
		HostContent.load(content);
		userManager = new UserManagerModule();
		stateModule = new StateModule(userManager);
		FreeQueryModule.getInstance().setStateModule(stateModule);
		catalogTree = new CatalogTreeModule();
		catalogTree.load();
		OfflineModule module = OfflineModule.getInstance();
		module.setDaoModule(daoModule);
		module.setCatalogTreeModule(catalogTree);
		module.setStateModule(stateModule);
		module.setUserManagerModule(userManager);
		module.activate();
		RMIServlet.services.put("ParameterPanelService", ParameterPanelService.getInstance());
		RMIServlet.services.put("MacroService", MacroService.getInstance());
		RMIServlet.services.put("UrlLinkService", new UrlLinkService());
		RMIServlet.services.put("SpreadsheetReportModule", new SpreadsheetReportModule());
		RMIServlet.services.put("ClientReportService", new ClientReportService());
		RMIServlet.services.put("CompositeService", new CompositeService());
		RMIServlet.services.put("OlapQueryClientService", new OlapQueryClientService());
		RMIServlet.services.put("ManageReportService", new ManageReportService());
		RMIServlet.services.put("UserService", new UserService());
	}

	private static void serve(ServletContextHandler context, String path, HttpServlet servlet) {
		context.addServlet(new ServletHolder(servlet), path);
	}

	/** Serves on 127.0.0.1 at the port (0: any free one); the base URL becomes the scheduler's server URL. */
	public static Server start(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setBaseResource(Resource.newClassPathResource("/webroot"));
		context.addFilter(StateFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		serve(context, "/vision/downloadOffline", new DownloadOfflineServlet());
		serve(context, "/vision/RMIServlet", new RMIServlet());
		serve(context, "/vision/gbk.jsp", new GbkJsp());
		serve(context, "/vision/ipadright.jsp", new IpadRightServlet());
		serve(context, "/vision/openresource.jsp", new OpenResourceServlet());
		serve(context, "/vision/ssreportServlet", new SpreadsheetReportServlet());
		serve(context, "/vision/ssreport/htmls/*", new SpreadsheetReportServlet.Attachment());
		serve(context, "/vision/component/report.jsp", new ReportJsp());
		serve(context, "/vision/ReportServer", new ReportServer());
		serve(context, "/vision/QueryView.jsp", new ReportViewJsp(false));
		serve(context, "/vision/Chart.jsp", new ReportViewJsp(true));
		serve(context, "/vision/*", new WebRoot());
		server.setHandler(context);
		server.start();
		Framework.getInstance().setServletContext(context.getServletContext());
		ScheduleTaskModule.getInstance().setBiofficeUrl("http://127.0.0.1:" + server.getURI().getPort());
		return server;
	}
}
