/*
 * Provides WorkflDocAccess CRUD by handing the repository base a DaoFactory query object, a
 * fresh-entity factory and the injected connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocAccess;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflDocAccessDaoImpl extends AbstractDBRepository<WorkflDocAccess>
    implements WorkflDocAccessDao {

  @Override
  protected BaseDao<WorkflDocAccess> dao() {
    return DaoFactory.getDao(WorkflDocAccessQuery.class);
  }

  @Override
  protected WorkflDocAccess newEntity() {
    return new WorkflDocAccess();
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
