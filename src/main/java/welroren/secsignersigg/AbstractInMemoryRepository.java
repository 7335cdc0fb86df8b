/*
 * Keeps entities in a plain ArrayList with no locking and answers each repository operation by
 * scanning that list, so no database is needed. On save, an entity without an id gets one more
 * than the largest stored id. Reads, updates, deletes and counts all use one matcher. It compares
 * the fields set on an example against each item and applies the lowercase, IN and LIKE operators
 * and any alternative examples recorded in the example's metadata. Returned lists contain the
 * stored objects themselves, not copies.
 */
package welroren.secsignersigg;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * In memory implementation of the repository
 */
@NotResolvable
public abstract class AbstractInMemoryRepository<T extends BaseConfig> extends AbstractRepository<T> {
	/**
	 * stores the objects
	 */
	protected List<T> items = new ArrayList<T>();
	
	/**
	 * @see CrudService#save(BaseConfig)
	 */
	@Override
	public void save(T entity) throws CrudException {
		// An entity that already has an id keeps it, even if a stored item has the same id.
		// Otherwise, with ids 3 and 7 stored the new entity gets 8, and in an empty list it gets
		// 1.
		if (entity.getId() == null) {
			entity.setId(maxId() + 1);
		}
		items.add(entity);
	}

	/**
	 * @see CrudService#saveAll(List)
	 */
	@Override
	public void saveAll(List<T> entities) throws CrudException {
		for (T item : entities) {
			// Each item goes through save, so ids are assigned one at a time and each item sees
			// the ones stored before it. If an item fails, the items before it stay stored.
			save(item);
		}
	}

	/**
	 * @see CrudService#findByExample(BaseConfig)
	 */
	@Override
	public List<T> findByExample(T example) {
		return items.stream().filter(i -> matches(i, example)).collect(Collectors.toList());
	}

	/**
	 * @see CrudService#findByIds(Set)
	 */
	@Override
	public List<T> findByIds(Set<Long> ids) throws CrudException {
		// When items are stored, a null set fails with a NullPointerException. An empty set just
		// yields an empty list.
		return items.stream().filter(i -> ids.contains(i.getId())).collect(Collectors.toList());
	}

	/**
	 * @see CrudService#updateMatching(BaseConfig, BaseConfig)
	 */
	@Override
	public long updateMatching(T criteria, T values) throws CrudException {
		long count = 0;
		for (T o : items) {
			if (matches(o, criteria)) {
				// The values are written onto the stored object o itself, so references handed out
				// earlier see the change.
				BaseDao.copyFields(values, o, true);
				count++;
			} 
		}
		return count;
	}

	/**
	 * @see CrudService#updatePairwise(List, List)
	 */
	@Override
	public void updatePairwise(List<T> values, List<T> criteria) throws CrudException {
		// The loop runs over the values list, so criteria must be at least as long or get(i)
		// throws IndexOutOfBoundsException. Pairs are applied in order, so a later pair can match
		// items that an earlier pair changed.
		for (int i = 0; i < values.size(); i++) {
			updateMatching(criteria.get(i), values.get(i));
		}
	}

	/**
	 * @see CrudService#delete(BaseConfig)
	 */
	@Override
	public void delete(T criteria) throws CrudException {
		// Matches are collected first and removed afterwards because removing from items while
		// streaming over it would fail. removeAll works by equals, so it also removes stored items
		// that are equal to a match.
		List<Object> matching = items.stream().filter(i -> matches(i, criteria)).collect(Collectors.toList());
		items.removeAll(matching);
	}

	/**
	 * @see CrudService#deleteMatching(BaseConfig)
	 */
	@Override
	public long deleteMatching(T criteria) throws CrudException {
		int size = items.size();
		delete(criteria);
		// The count is the size before minus the size after; for example, 5 items before and 3
		// after returns 2.
		return size - items.size();
	}

	/**
	 * Checks item i against each field set on criteria and returns false at the first field that
	 * fails. If the metadata lists alternatives, the item must match at least one alternative as a
	 * whole, and that field is not compared further. Otherwise an operator stored under the
	 * lowercased field name can lowercase both sides, require membership in an IN collection or
	 * apply a LIKE pattern. Fields without an operator fall back to equality. A null, BaseConfig
	 * or TransferObject example value is skipped by the equality check.
	 */
	private final boolean matches(T i, BaseConfig criteria) {
		boolean result = true;
		try {
			for (String field : criteria.getSetFieldNames()) {
				Object example = BaseDao.getFieldValue(criteria, field);
				Object actual = BaseDao.getFieldValue(i, field);
				EntityMetadata entityMetadata = criteria.getMetadata();
				if (entityMetadata!=null) {
					List<BaseConfig> pattern = entityMetadata.getAlternatives();
					if (pattern!=null) {
						// Alternatives are matched recursively with this same method, so they can
						// carry their own operators and alternatives.
						boolean matchAlt = pattern.stream().anyMatch(alternative -> matches(i, alternative));
						if (!matchAlt) {
							return false;
						}
						continue;
					}
					Integer operator = entityMetadata.getOperators().get(field.toLowerCase());
					if (operator!=null) {
						//case insensitive matching
						if (operator == BaseConfig.LOWER) {
							// String.valueOf turns a null actual value into the text "null", so a
							// null field is compared as that string.
							actual = String.valueOf(actual).toLowerCase();
							if (example != null) {
								example = String.valueOf(example).toLowerCase();
							}
						}
						if (operator == 2 && actual==null) {
							return false;
						}
						//IN operator matching
						if (operator == BaseConfig.IN) {
							Object values = entityMetadata.getOperatorValues().get(field.toLowerCase());
							// An IN value that is not a Collection is not checked here, and the
							// field goes on to the LIKE and equality checks.
							if (values instanceof Collection) {
								if (!((Collection<?>) values).contains(actual)) {
									return false;
								}
								continue;
							}
						}
						//LIKE operator matching
						if (operator == BaseConfig.LIKE) {
							// Every % becomes .*, other characters match literally, and the
							// whole value must match.
							String regex = Arrays.stream(String.valueOf(example).split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
							// For example, 'ab%' becomes quoted ab followed by .*, so abc and ab
							// match but xab does not. A null example becomes the literal text
							// "null", and the whole actual value must match it.
							if (!Pattern.compile(regex).matcher(String.valueOf(actual)).matches()) {
								return false;
							}
							continue;
						}
					}
				}
				//Usual equal matching
				if (example!=null && !(example instanceof BaseConfig) && !(example instanceof TransferObject)) {
					if (!BeanMapper.isEqual(actual, example)) {
						return false;
					}
				}
			}
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Reflection failures are turned into an unchecked RuntimeException because the stream
			// lambdas that call this method cannot throw checked exceptions.
			throw new RuntimeException("Error while matching " + criteria.getClass().getName(), e);
		}
		return result;
	}

	private final Long maxId() {
		// Returns 0 for an empty list, which makes the first assigned id 1.
		return items.stream().map(BaseConfig::getId).max(Comparator.naturalOrder()).orElse(0L);
	}

	@Override
	public long countExisting(T criteria) throws CrudException {
		return findByExample(criteria).size();
	}
}
