/*
 * Provides WorkflPfStep CRUD through a DaoFactory DAO, a no-argument entity factory and an
 * injected JDBC connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPfStep;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflPfStepDaoImpl extends AbstractDBRepository<WorkflPfStep>
    implements WorkflPfStepDao {

  @Override
  protected BaseDao<WorkflPfStep> dao() {
    return DaoFactory.getDao(PortfolioStepBo.class);
  }

  @Override
  protected WorkflPfStep newEntity() {
    return new WorkflPfStep();
  }
  
  /*
   * Injected SQL connection
   */
  @Inject
  private java.sql.Connection connection;
  
  @Override
  protected java.sql.Connection getConnection() {
    // Returns the connection set by injection; nothing here opens, checks or closes it.
    return connection;
  }
}
