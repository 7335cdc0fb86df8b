/*
 * Request-scoped CRUD service for Pin in the IDSERVER module, backed by the DaoFactory's
 * PinRepository and the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.pintan.bo.Pin;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class PinDao extends AbstractDBRepository<Pin> implements PinService {

	@Inject
    private Connection connection;

	@Override
	protected BaseDao<Pin> dao() {
		return DaoFactory.getDao(PinRepository.class);
	}

	@Override
	protected Pin newEntity() {
		return new Pin();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
