/*
 * Request-scoped database repository for ExtLdapDir entities that fills AbstractDBRepository's
 * hooks with the DAO registered as LdapConnectorDao, a new empty entity and the injected
 * connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapDir;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ExtLdapDirRepoImpl extends AbstractDBRepository<ExtLdapDir> implements ExtLdapDirRepository {
    @Inject
    private Connection connection;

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
