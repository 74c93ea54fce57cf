// Stand-in for the BI server's DAOModule.
package quararix.repository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Environment;

public class DAOModule implements IDAOModule {
	public static ClassLoader classLoader = DAOModule.class.getClassLoader();

	private final Configuration cfg;
	private final String url, user, password;

	public DAOModule(String jdbcUrl, String user, String password) {
		this.url = jdbcUrl;
		this.user = user;
		this.password = password;
		cfg = new Configuration()
				.setProperty(Environment.DIALECT, "org.hibernate.dialect.H2Dialect")
				.setProperty(Environment.DRIVER, "org.h2.Driver")
				.setProperty(Environment.URL, jdbcUrl)
				.setProperty(Environment.USER, user)
				.setProperty(Environment.PASS, password);
	}

	/** Adds the <SimpleName>.hbm.xml beside the class and rebuilds the SessionFactory. */
	public synchronized void addPOJOClass(Class<?> clz) {
		cfg.addClass(clz);
		HibernateUtil.setSessionFactory(cfg.buildSessionFactory());
	}

	public Object createQuery(String hql) {
		return HibernateUtil.currentSession().createQuery(hql);
	}

	/** A plain JDBC connection to the same database (for the upgrade tasks). */
	public Connection getConnection() {
		try {
			return DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			throw new IllegalStateException("cannot connect to " + url, e);
		}
	}
}
