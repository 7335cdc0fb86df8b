/*
 * Realises WorkflNotesHistory CRUD on the repository base with a DaoFactory query object, blank
 * entities and an injected JDBC connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflNotesHistory;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflNotesHistoryDaoImpl extends AbstractDBRepository<WorkflNotesHistory>
    implements WorkflNotesHistoryDao {

  @Override
  protected BaseDao<WorkflNotesHistory> dao() {
    return DaoFactory.getDao(WorkflNotesHistoryQuery.class);
  }

  @Override
  protected WorkflNotesHistory newEntity() {
    return new WorkflNotesHistory();
  }
  
  /*
   * Injected SQL connection
   */
  @Inject
  private java.sql.Connection connection;
  
  @Override
  protected java.sql.Connection getConnection() {
    // Exposes the injected connection to the base; it is null until injection sets the field.
    return connection;
  }
}
