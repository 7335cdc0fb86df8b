/*
 * Implements WorkflowPresetService on the repository base with a DAO taken from
 * WorkflowPresetProvider instead of DaoFactory, alongside fresh entities and an injected
 * connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflowPreset;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflowPresetDaoImpl extends AbstractDBRepository<WorkflowPreset>
    implements welroren.secsignersigg.WorkflowPresetService {

  @Override
  protected BaseDao<WorkflowPreset> dao() {
    // The provider is asked again on every call; this class keeps no reference to the result.
    return WorkflowPresetProvider.get();
  }

  @Override
  protected WorkflowPreset newEntity() {
    return new WorkflowPreset();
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
