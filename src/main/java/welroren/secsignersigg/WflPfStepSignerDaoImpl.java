/*
 * Gives the repository base what WflPfStepSigner CRUD needs: a DaoFactory DAO, fresh entities and
 * the injected JDBC connection. The signer lookups come from the interface's default methods.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WflPfStepSigner;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WflPfStepSignerDaoImpl extends AbstractDBRepository<WflPfStepSigner>
    implements WflPfStepSignerDao {

  @Override
  protected BaseDao<WflPfStepSigner> dao() {
    return DaoFactory.getDao(StepSignerLoader.class);
  }

  @Override
  protected WflPfStepSigner newEntity() {
    return new WflPfStepSigner();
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
