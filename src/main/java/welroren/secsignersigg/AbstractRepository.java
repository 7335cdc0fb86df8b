/*
 * Builds the single-entity and find-all operations on a subclass's findByExample and newEntity. A
 * lookup by id puts the id on a fresh entity and uses it as the example. update and findById
 * accept no match and return the first hit, while refresh and deleteById require exactly one
 * match.
 */
package welroren.secsignersigg;

import java.util.List;

/**
 * Convenient base class for all repositories, providing implementation for common methods
 *
 * @param <T> type of underlying tranfer object
 */
@NotResolvable
public abstract class AbstractRepository<T extends BaseConfig> implements CrudService<T> {
    /**
     * @return a new, empty entity used as example for queries
     */
	protected abstract T newEntity();

    @Override
    public T update(T t) throws CrudException {
        List<T> entities = findByExample(t);
        if (entities.isEmpty()) {
            return null;
        }
        // Returns null when nothing matches and the first element otherwise. When several entities
        // match, the order from findByExample decides which one is returned.
        return entities.get(0);
    }

    @Override
    public T findById(Long id) throws CrudException {
        T example = newEntity();
        example.setId(id);
        return update(example);
    }

    @Override
    public T refresh(T t) throws CrudException {
        List<T> entities = findByExample(t);
        if (entities.isEmpty()) {
            // No match and several matches are raised with different codes, 2 and 115, so callers
            // can tell the two cases apart.
            throw new CrudException("Error while reading single object from repository: no results found for " + t, 2);
        }
        if (entities.size() > 1) {
            throw new CrudException("Error while reading single object from repository: more than one result found for " + t, 115);
        }
        return entities.get(0);
    }

    @Override
    public T deleteById(Long id) throws CrudException {
        T example = newEntity();
        example.setId(id);
        return refresh(example);
    }

    @Override
    public List<T> findAll() throws CrudException {
        T example = newEntity();
        return findByExample(example);
    }
}
