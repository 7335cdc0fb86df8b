/*
 * Request-scoped database repository for ExtLdapAutoGroup that fills AbstractDBRepository's three
 * hooks: the ExtLdapAutoGroupDao from DaoFactory, a new empty entity, and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapAutoGroup;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ExtLdapAutoGroupRepoImpl extends AbstractDBRepository<ExtLdapAutoGroup> implements ExtLdapAutoGroupRepo {
    @Inject
    private Connection connection;

    @Override
    protected BaseDao<ExtLdapAutoGroup> dao() {
        return DaoFactory.getDao(ExtLdapAutoGroupDao.class);
    }

    @Override
    protected ExtLdapAutoGroup newEntity() {
        return new ExtLdapAutoGroup();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
