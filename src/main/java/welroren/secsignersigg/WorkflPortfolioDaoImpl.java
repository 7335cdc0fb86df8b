/*
 * Implements WorkflPortfolio CRUD by giving the repository base a DaoFactory DAO, new empty
 * portfolios and the injected connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflPortfolioDaoImpl extends AbstractDBRepository<WorkflPortfolio>
    implements WorkflPortfolioDao {

  @Override
  protected BaseDao<WorkflPortfolio> dao() {
    return DaoFactory.getDao(PortfolioNameBo.class);
  }

  @Override
  protected WorkflPortfolio newEntity() {
    // Each call returns a fresh portfolio, never a shared instance.
    return new WorkflPortfolio();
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
