// Stand-in for the BI server's AbstractDAO.
package quararix.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.hibernate.Query;
import org.hibernate.Session;

public abstract class AbstractDAO<T, ID extends Serializable> {
	protected IDAOModule daoModule;
	private final Class<T> entityClass;

	@SuppressWarnings("unchecked")
	public AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
		Class<?> c = getClass();
		Type t = c.getGenericSuperclass();
		while (!(t instanceof ParameterizedType && ((ParameterizedType) t).getRawType() == AbstractDAO.class)) {
			c = c.getSuperclass();
			t = c.getGenericSuperclass();
		}
		entityClass = (Class<T>) ((ParameterizedType) t).getActualTypeArguments()[0];
	}

	/** Runs op on the thread's session; unless sticky, commits and closes it (rolls back on failure). */
	private <R> R run(Function<Session, R> op) {
		boolean ok = false;
		try {
			R r = op.apply(HibernateUtil.currentSession());
			ok = true;
			return r;
		} finally {
			if (!HibernateUtil.isStick()) {
				if (ok)
					HibernateUtil.closeSession();
				else
					HibernateUtil.rollbackSession();
			}
		}
	}

	/** The session's own instance for obj (merging a detached one in). */
	private Object attach(Session s, T obj) {
		return s.contains(obj) ? obj : s.merge(obj);
	}

	@SuppressWarnings("unchecked")
	public T load(ID id) {
		return run(s -> (T) s.get(entityClass, id));
	}

	public void save(T obj) {
		run(s -> s.save(obj));
	}

	public void update(T obj) {
		run(s -> attach(s, obj));
	}

	public void delete(T obj) {
		run(s -> {
			s.delete(attach(s, obj));
			return null;
		});
	}

	public void deleteAll(Collection<T> objs) {
		run(s -> {
			for (T obj : objs)
				s.delete(attach(s, obj));
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	public List<T> findAll() {
		return run(s -> (List<T>) s.createCriteria(entityClass).list());
	}

	@SuppressWarnings("unchecked")
	public List<T> findByNamedQuery(String name, Object[] values) {
		return run(s -> {
			Query q = s.getNamedQuery(name);
			for (int i = 0; values != null && i < values.length; i++)
				q.setParameter(i, values[i]);
			return (List<T>) q.list();
		});
	}

	/** Only DAOs that take part in the catalog tree's cascade delete override this. */
	public void deleteByResourceId(Object resourceId) {
		throw new UnsupportedOperationException(getClass().getName() + ".deleteByResourceId");
	}
}
