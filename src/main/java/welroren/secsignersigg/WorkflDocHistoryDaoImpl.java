/*
 * Plugs WorkflDocHistory into the generic repository with a DAO from DaoFactory, new blank
 * entities and a field-injected JDBC connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocHistory;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflDocHistoryDaoImpl extends AbstractDBRepository<WorkflDocHistory>
    implements WorkflDocHistoryDao {

  @Override
  protected BaseDao<WorkflDocHistory> dao() {
    // Looked up by class on each call; nothing is cached in this class.
    return DaoFactory.getDao(WorkflDocHistoryQuery.class);
  }

  @Override
  protected WorkflDocHistory newEntity() {
    return new WorkflDocHistory();
  }
  
  /*
   * Injected SQL connection
   */
  @Inject
  private java.sql.Connection connection;
  
  @Override
  protected java.sql.Connection getConnection() {
    return connection;
  }
}
