/*
 * Backs WorkflDocument CRUD with a DAO looked up in DaoFactory, a blank entity factory and the
 * connection injected into this instance.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocument;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflDocumentDaoImpl extends AbstractDBRepository<WorkflDocument>
    implements WorkflDocumentDao {

  @Override
  protected BaseDao<WorkflDocument> dao() {
    return DaoFactory.getDao(WorkflDocumentDao2.class);
  }

  @Override
  protected WorkflDocument newEntity() {
    // Creates a new WorkflDocument per call, so callers never share one instance.
    return new WorkflDocument();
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
