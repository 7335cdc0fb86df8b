/*
 * Stores WorkflowSettings in the database as a request-scoped signature portal service; the base
 * repository uses the settings DAO, empty new entities and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.workflow.bo.WorkflowSettings;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflowSettingsDao extends AbstractDBRepository<WorkflowSettings> implements WorkflowSettingsService {

	/**
	 * The base repository gets this connection, unchanged, through getConnection.
	 */
	@Inject
	private Connection connection;

	@Override
	protected BaseDao<WorkflowSettings> dao() {
		return WorkflowConfigService.getSettingsFactory();
	}

	@Override
	protected WorkflowSettings newEntity() {
		return new WorkflowSettings();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}

}
