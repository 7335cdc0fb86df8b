/*
 * Request-scoped database repository for IdProfile entities. Its overrides supply the
 * AbstractDBRepository base with three values: the DAO that DaoFactory returns for ProfileFactory,
 * a new IdProfile as the blank entity, and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.IdProfile;

/**
 * Contains methods for reading, writing, updating and deleting card profiles
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class IdProfileRepositoryImpl extends AbstractDBRepository<IdProfile> implements IdProfileRepository {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<IdProfile> dao() {
        return DaoFactory.getDao(ProfileFactory.class);
    }

    @Override
    protected IdProfile newEntity() {
        return new IdProfile();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
