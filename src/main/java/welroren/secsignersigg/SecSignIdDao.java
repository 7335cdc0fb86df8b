/*
 * Request-scoped CRUD service for SecSignID in the IDSERVER module; it delegates to the
 * DaoFactory's SecSignIdDao2 and runs on the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.mobile.bo.SecSignID;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SecSignIdDao extends AbstractDBRepository<SecSignID> implements SecSignIdService {

    @Inject
    private Connection connection;

    @Override
	protected BaseDao<SecSignID> dao() {
		return DaoFactory.getDao(SecSignIdDao2.class);
	}

	@Override
	protected SecSignID newEntity() {
		return new SecSignID();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
