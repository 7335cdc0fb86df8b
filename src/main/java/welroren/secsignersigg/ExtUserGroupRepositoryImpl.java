/*
 * Request-scoped database repository for ExtUserGroup entities. Its three overrides give the
 * AbstractDBRepository base a DAO looked up from DaoFactory by ExtUserGroupDao, a fresh entity,
 * and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.ExtUserGroup;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ExtUserGroupRepositoryImpl extends AbstractDBRepository<ExtUserGroup> implements ExtUserGroupRepository {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<ExtUserGroup> dao() {
        return DaoFactory.getDao(ExtUserGroupDao.class);
    }

    @Override
    protected ExtUserGroup newEntity() {
        return new ExtUserGroup();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }

}
