/*
 * Stores WrflPfStepChange records in the database as a request-scoped signature portal service;
 * the base repository uses the DAO, empty new entities and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.workflow.bo.WrflPfStepChange;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WrflPfStepChangeDao extends AbstractDBRepository<WrflPfStepChange> implements WrflPfStepChangeService {

	@Inject
	private Connection connection;

	@Override
	protected BaseDao<WrflPfStepChange> dao() {
		// Looks up the DAO from DaoFactory by its factory class.
		return DaoFactory.getDao(WrflPfStepChangeFactory.class);
	}

	@Override
	protected WrflPfStepChange newEntity() {
		return new WrflPfStepChange();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

}
