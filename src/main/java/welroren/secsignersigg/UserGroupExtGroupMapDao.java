/*
 * Serves as a request-scoped repository for UsrGrpExtGrpMap records in the IDSERVER module. It
 * fits into AbstractDBRepository by supplying three things: the DAO obtained from DaoFactory, new
 * empty entities, and the injected JDBC connection. The CRUD operations themselves come from the
 * base class.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.UsrGrpExtGrpMap;

@Service(
        scope = Scope.REQUEST,
        module = Module.IDSERVER
)
public class UserGroupExtGroupMapDao
        extends AbstractDBRepository<UsrGrpExtGrpMap>
        implements UserGroupExtGroupMapHandler  {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<UsrGrpExtGrpMap> dao() {
        return DaoFactory.getDao(UsrGrpExtGrpMapDao.class);
    }

    @Override
    protected UsrGrpExtGrpMap newEntity() {
        return new UsrGrpExtGrpMap();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
