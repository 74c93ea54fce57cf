// Stand-in for the BI server's HibernateUtil.
package quararix.repository;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/** One Session per thread, with a transaction begun when it is first asked for. */
public class HibernateUtil {
	private static volatile SessionFactory factory;
	private static final ThreadLocal<Session> session = new ThreadLocal<Session>();
	private static final ThreadLocal<Boolean> stick = new ThreadLocal<Boolean>();

	static void setSessionFactory(SessionFactory f) {
		factory = f;
	}

	public static Session currentSession() {
		Session s = session.get();
		if (s == null) {
			s = factory.openSession();
			s.beginTransaction();
			session.set(s);
		}
		return s;
	}

	public static void closeSession() {
		end(true);
	}

	public static void rollbackSession() {
		end(false);
	}

	/** Opens the thread's session and keeps it open across DAO calls until closeStickSession. */
	public static Session currentStickSession() {
		stick.set(Boolean.TRUE);
		return currentSession();
	}

	public static void closeStickSession() {
		stick.remove();
		end(true);
	}

	public static void rollbackStickSession() {
		stick.remove();
		end(false);
	}

	static boolean isStick() {
		return Boolean.TRUE.equals(stick.get());
	}

	private static void end(boolean commit) {
		Session s = session.get();
		if (s == null)
			return;
		session.remove();
		try {
			Transaction tx = s.getTransaction();
			if (tx != null && tx.isActive()) {
				if (commit)
					tx.commit();
				else
					tx.rollback();
			}
		} finally {
			s.close();
		}
	}
}
