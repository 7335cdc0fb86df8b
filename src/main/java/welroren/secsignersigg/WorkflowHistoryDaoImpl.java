/*
 * Backs WorkflowHistory CRUD with a query object from DaoFactory, blank entities on request and
 * the injected JDBC connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflowHistory;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflowHistoryDaoImpl extends AbstractDBRepository<WorkflowHistory>
    implements WorkflowHistoryDao {

  @Override
  protected BaseDao<WorkflowHistory> dao() {
    return DaoFactory.getDao(WorkflowHistoryQuery.class);
  }

  @Override
  protected WorkflowHistory newEntity() {
    return new WorkflowHistory();
  }
  
  /*
   * Injected SQL connection
   */
  @Inject
  private java.sql.Connection connection;
  
  @Override
  protected java.sql.Connection getConnection() {
    // Hands the base class the same field-injected connection on each call.
    return connection;
  }
}
