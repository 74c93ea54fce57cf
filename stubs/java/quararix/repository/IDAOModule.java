// Stand-in for the BI server's IDAOModule.
package quararix.repository;

public interface IDAOModule {
	void addPOJOClass(Class<?> clz);

	/** Returns an org.hibernate.Query on the current thread's session. */
	Object createQuery(String hql);
}
