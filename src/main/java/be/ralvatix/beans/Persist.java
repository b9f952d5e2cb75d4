package be.ralvatix.beans;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Empty implementation of the basic Create, Retrieve, Update and Delete operations:
 * every method returns null, zero or does nothing.
 *
 * @param <T> the underlying class being wrapped
 * @param <ID> the type of the primary key
 */
public class Persist<T, ID extends Serializable> implements PersistInterface {
	
	public int countAll() {
		return 0;
	}
	
	public int countByExample(Object exampleInstance) {
		return 0;
	}
	
	public void delete(Object entity) {
		
	}
	
	public List findAll() {
		return null;
	}
	
	public List findByExample(Object exampleInstance) {
		return null;
	}
	
	public Object findById(Serializable id) {
		return null;
	}
	
	public List findByNamedQuery(String queryName, Object... params) {
		return null;
	}
	
	public List findByNamedQueryAndNamedParams(String queryName, Map params) {
		return null;
	}
	
	public Class getEntityClass() {
		return null;
	}
	
	public Object save(Object entity) {
		return null;
	}
}
