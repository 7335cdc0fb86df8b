/*
 * Backs the CRUD service for form-to-portfolio-step links with a DAO looked up in DaoFactory and a
 * container-injected JDBC connection. It also looks up form instances through a query object that
 * runs on that same connection.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class FormWorkflPfStepDaoImpl extends AbstractDBRepository<FormWorkflPfStep>
    implements FormWorkflPfStepDao {

  @Override
  protected BaseDao<FormWorkflPfStep> dao() {
    return DaoFactory.getDao(FormWorkflPfStepDao2.class);
  }

  @Override
  protected FormWorkflPfStep newEntity() {
    return new FormWorkflPfStep();
  }
  
  /*
   * Injected SQL connection
   */
  @Inject
  private java.sql.Connection connection;
  
  @Override
  protected java.sql.Connection getConnection() {
    // Returns the injected field as is; it is null until injection sets it.
    return connection;
  }

  @Override
  public List<FormInstance> findFormInstances(Long stepId) throws CrudException {
    FormInstanceQuery query = DaoFactory.getDao(FormInstanceQuery.class);
    try {
      // The query object is fetched on each call and given the connection that getConnection also
      // returns. SQL and query failures become a CrudException naming the step id; other runtime
      // exceptions pass through unchanged.
      return query.findForPortfolio(stepId, connection);
    } catch (SQLException | QueryException e) {
      throw new CrudException("Error while getting form instance for portfolio " + stepId, e);
    }
  }
}
