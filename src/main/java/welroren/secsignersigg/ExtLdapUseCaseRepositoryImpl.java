/*
 * Request-scoped database repository for ExtLdapUseCase entities. It supplies the
 * AbstractDBRepository base with three things: a DAO from DaoFactory for ExtLdapUseCaseMapper, a
 * blank entity from newEntity, and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapUseCase;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ExtLdapUseCaseRepositoryImpl extends AbstractDBRepository<ExtLdapUseCase>
        implements ExtLdapUseCaseRepository {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<ExtLdapUseCase> dao() {
        return DaoFactory.getDao(ExtLdapUseCaseMapper.class);
    }

    @Override
    protected ExtLdapUseCase newEntity() {
        return new ExtLdapUseCase();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
