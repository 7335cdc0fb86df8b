package welroren.secsignersigg;

import java.util.List;
import java.util.Set;

/**
 * Generic CRUD contract for config entities; every failure surfaces as CrudException.
 */
@NotResolvable
public interface CrudService<T extends BaseConfig> {

	void save(T data) throws CrudException;

	void saveAll(List<T> data) throws CrudException;

	List<T> findAll() throws CrudException;

	List<T> findByExample(T data) throws CrudException;

	List<T> findByIds(Set<Long> ids) throws CrudException;

	T update(T data) throws CrudException;

	T findById(Long id) throws CrudException;

	T refresh(T data) throws CrudException;

	T deleteById(Long data) throws CrudException;

	/**
	 * Writes the set fields of the second entity to the entities matching the first; returns how many.
	 */
	long updateMatching(T criteria, T values) throws CrudException;

	/**
	 * Updates pairwise: the entities matching the n-th criteria get the set fields of the n-th values.
	 */
	void updatePairwise(List<T> values, List<T> criteria) throws CrudException;

	void delete(T data) throws CrudException;

	long deleteMatching(T data) throws CrudException;

	long countExisting(T data) throws CrudException;
}
