/*
 * Request-scoped database repository for ExternalUser entities. It fills the AbstractDBRepository
 * hooks with a DaoFactory DAO for ExternalUserDao, a new empty ExternalUser, and the connection
 * injected into this instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.ExternalUser;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ExternalUserRepositoryImpl extends AbstractDBRepository<ExternalUser> implements ExternalUserRepository {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<ExternalUser> dao() {
        return DaoFactory.getDao(ExternalUserDao.class);
    }

    @Override
    protected ExternalUser newEntity() {
        return new ExternalUser();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
