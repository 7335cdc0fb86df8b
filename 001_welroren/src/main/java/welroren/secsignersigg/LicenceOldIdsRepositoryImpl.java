package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.LicenceOldIds;

/**
 * Request-scoped repository that implements LicenceOldIdsService, using the LicenceOldIdsMapper
 * DAO.
 */
@ServiceBinding(server = Module.IDSERVER, mode = Scope.REQUEST)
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
