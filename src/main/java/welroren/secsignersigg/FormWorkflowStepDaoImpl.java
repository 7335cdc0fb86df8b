/*
 * Wires FormWorkflowStep persistence into the repository base: a DaoFactory DAO, blank entity
 * creation and an injected JDBC connection.
 */
package welroren.secsignersigg;

import welroren.forms.bo.FormWorkflowStep;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class FormWorkflowStepDaoImpl extends AbstractDBRepository<FormWorkflowStep>
    implements FormWorkflowStepDao {

  @Override
  protected BaseDao<FormWorkflowStep> dao() {
    return DaoFactory.getDao(FormWorkflowStepDao2.class);
  }

  @Override
  protected FormWorkflowStep newEntity() {
    return new FormWorkflowStep();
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
