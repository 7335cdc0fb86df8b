package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapDir;

/**
 * Request-scoped repository; all CRUD goes through LdapConnectorDao on the request's injected
 * connection.
 */
@ServiceBean(server = ServerKind.IDSERVER, scope = BeanScope.REQUEST)
public class ExtLdapDirRepoImpl extends AbstractDBRepository<ExtLdapDir> implements ExtLdapDirRepository {
    @Injected
    private Connection connection;

    /**
     * The DAO class name differs from the entity name; the base repository uses it for every call.
     */
    @Override
    protected BaseDao<ExtLdapDir> dao() {
        return DaoFactory.getDao(LdapConnectorDao.class);
    }

    @Override
    protected ExtLdapDir newEntity() {
        return new ExtLdapDir();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
