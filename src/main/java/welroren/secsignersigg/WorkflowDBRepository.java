package welroren.secsignersigg;

import welroren.workflow.bo.Workflow;

/**
 * Request-scoped repository for workflows (templates and the workflows of portfolios), sharing
 * the request's injected connection.
 */
@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflowDBRepository extends AbstractDBRepository<Workflow>
    implements WorkflowService2 {

  @Inject
  private java.sql.Connection connection;

  @Override
  protected BaseDao<Workflow> dao() {
    return DaoFactory.getDao(WorkflowDao.class);
  }

  @Override
  protected Workflow newEntity() {
    return new Workflow();
  }

  @Override
  protected java.sql.Connection getConnection() {
    // dao() and newEntity() give the base repository its data access; every call uses the
    // request's injected connection.
    return connection;
  }
}
