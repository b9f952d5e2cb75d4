package be.ralvatix.beans;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Persist interface does not throw any checked exceptions.
 *
 * @param <T> the underlying class being wrapped
 * @param <ID> the type of the primary key
 */
public interface PersistInterface<T, ID extends Serializable> {
	public Class<T> getEntityClass();

	public T findById(ID id);

	public List<T> findAll();

	public List<T> findByExample(T exampleInstance);

	public List<T> findByNamedQuery(String queryName, Object... params);

	public List<T> findByNamedQueryAndNamedParams(
			String queryName, Map<String, ? extends Object> params);

	public int countAll();

	public int countByExample(T exampleInstance);

	public T save(T entity);

	public void delete(T entity);

}
