/*
 * Request-scoped database repository for LicenceOldIds entities, implementing
 * LicenceOldIdsService. Its three overrides give the AbstractDBRepository base a DaoFactory DAO
 * for LicenceOldIdsMapper, a blank LicenceOldIds, and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.LicenceOldIds;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class LicenceOldIdsRepositoryImpl extends AbstractDBRepository<LicenceOldIds>
        implements LicenceOldIdsService {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<LicenceOldIds> dao() {
        return DaoFactory.getDao(LicenceOldIdsMapper.class);
    }

    @Override
    protected LicenceOldIds newEntity() {
        return new LicenceOldIds();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
