/*
 * Request-scoped database repository for IpBlockConfig entities. It implements the
 * AbstractDBRepository hooks with a DaoFactory DAO for IpBlockConfigMapper, a fresh IpBlockConfig,
 * and the connection injected here.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.IpBlockConfig;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class IpBlockConfigRepositoryImpl extends AbstractDBRepository<IpBlockConfig>
        implements IpBlockConfigRepository {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<IpBlockConfig> dao() {
        return DaoFactory.getDao(IpBlockConfigMapper.class);
    }

    @Override
    protected IpBlockConfig newEntity() {
        return new IpBlockConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
