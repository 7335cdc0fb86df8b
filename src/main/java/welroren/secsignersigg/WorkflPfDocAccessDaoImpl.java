/*
 * Connects WorkflPfDocAccess CRUD to a DAO obtained by class from DaoFactory, fresh entities and
 * the field-injected connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfDocAccess;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflPfDocAccessDaoImpl extends AbstractDBRepository<WorkflPfDocAccess>
    implements WorkflPfDocAccessDao {

  @Override
  protected BaseDao<WorkflPfDocAccess> dao() {
    // Looked up anew on every call; this class keeps no DAO reference.
    return DaoFactory.getDao(DocAccessBo.class);
  }

  @Override
  protected WorkflPfDocAccess newEntity() {
    return new WorkflPfDocAccess();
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
