/*
 * Implements the repository operations on top of a DAO and a JDBC connection that each subclass
 * supplies through dao() and getConnection(). Each operation fetches the DAO again, passes it the
 * entity or example together with the current connection, and wraps the checked SQL, configuration
 * and query exceptions it catches in a CrudException. That exception names the input and keeps the
 * cause. Lookups by id and findAll come from AbstractRepository, which builds examples with
 * newEntity() and sends them through findByExample here.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

/**
 * Convenient base class for repositories with DAOs as underlying data access objects
 *
 * @param <T> type of underlying tranfer object
 */
@NotResolvable
public abstract class AbstractDBRepository<T extends BaseConfig> extends AbstractRepository<T> {

    /**
     * @return DAO that wraps the object.
     */
    protected abstract BaseDao<T> dao();

    /**
     * @return the current database connection
     */
    protected abstract Connection getConnection();

    /**
     * @return name of the id field of the entity
     */
    protected String getIdFieldName() {
        // Asks a fresh entity for its id column name, so a subclass only overrides this when it
        // needs a different column. findByIds depends on it.
        return newEntity().getIdFieldName();
    }

    @Override
    public void save(T entity) throws CrudException {
        BaseDao<T> baseDao = dao();
        try {
            baseDao.insert(entity, getConnection());
        } catch (SQLException | ConfigException | QueryException e) {
            // The message holds the entity's toString and the cause's localized message, and the
            // original exception stays attached as the cause.
            throw new CrudException("Error while creating single object " + entity + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void saveAll(List<T> entities) throws CrudException {
        BaseDao<T> baseDao = dao();
        try {
            baseDao.insertAll(entities, getConnection());
        } catch (SQLException | ConfigException | QueryException e) {
            throw new CrudException("Error while creating multiple objects " + entities + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<T> findByExample(T criteria) throws CrudException {
        BaseDao<T> baseDao = dao();
        try {
            return baseDao.find(criteria, getConnection());
        } catch (SQLException e) {
            throw new CrudException("Error while reading object for criteria " + criteria + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public List<T> findByIds(Set<Long> ids) throws CrudException {
        // Unlike the in-memory repository, this rejects a null or empty id set before the DAO is
        // reached, so no query with an empty IN list is ever built.
        if (CollectionUtils.isNullOrEmpty(ids)) {
            throw new CrudException("Error while reading object for id list " + ids + " Reason: The provided set of IDs is null or empty");
        }

        BaseDao<T> baseDao = dao();
        try {
            T entity = newEntity();
            // The condition is placed on a fresh entity rather than on any caller's object, so no
            // stray field values are added to the criteria.
            entity.addCondition(getIdFieldName(), BaseConfig.IN, ids);
            return baseDao.find(entity, getConnection());
        } catch (SQLException | QueryException e) {
            throw new CrudException("Error while reading object for id list " + ids + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public long updateMatching(T criteria, T values) throws CrudException {
        BaseDao<T> baseDao = dao();
        try {
            // The DAO takes the new values first and the criteria second, which is the reverse of
            // this method's parameter order. Its result is returned unchanged.
            return baseDao.update(values, criteria, getConnection());
        } catch (SQLException | QueryException | ConfigException e) {
            throw new CrudException("Error while updating object for where " + criteria + " and set " + values + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void updatePairwise(List<T> values, List<T> criteria) throws CrudException {
        BaseDao<T> baseDao = dao();
        try {
            // The two lists are passed to the DAO as parallel iterators, and their lengths are not
            // compared here.
            baseDao.updateAll(values.iterator(), criteria.iterator(), getConnection());
        } catch (SQLException | QueryException | ConfigException e) {
            throw new CrudException("Error while updating object for where " + criteria + " and set " + values + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void delete(T criteria) throws CrudException {
        BaseDao<T> baseDao = dao();
        try {
            // This is the same DAO call as deleteMatching, except that the returned count is
            // dropped.
            baseDao.delete(criteria, getConnection());
        } catch (SQLException | ConfigException e) {
            throw new CrudException("Error while deleting object " + criteria + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public long deleteMatching(T criteria) throws CrudException {
        BaseDao<T> baseDao = dao();
        try {
            return baseDao.delete(criteria, getConnection());
        } catch (SQLException | ConfigException e) {
            throw new CrudException("Error while deleting objects " + criteria + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public long countExisting(T criteria) throws CrudException {
        BaseDao<T> baseDao = dao();
        try {
            return baseDao.count(criteria, getConnection());
        } catch (SQLException e) {
            throw new CrudException("Error while deleting object " + criteria + " Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only a connection that is a ConnectionWrapper is refreshed; any other connection is left
     * alone. getConnection() is called once for the type test and once for the refresh.
     */
    public void refreshConnection(){
        if(getConnection() instanceof ConnectionWrapper)
            ((ConnectionWrapper)getConnection()).refresh();
    }

}
