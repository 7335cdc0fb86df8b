/*
 * Request-scoped database repository for IpBlockLog entities. It passes the AbstractDBRepository
 * base a DAO from DaoFactory for IpBlockLogMapper, a new empty IpBlockLog, and the injected
 * connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.IpBlockLog;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class IpBlockLogRepositoryImpl extends AbstractDBRepository<IpBlockLog>
        implements IpBlockLogRepository {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<IpBlockLog> dao() {
        return DaoFactory.getDao(IpBlockLogMapper.class);
    }

    @Override
    protected IpBlockLog newEntity() {
        return new IpBlockLog();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
