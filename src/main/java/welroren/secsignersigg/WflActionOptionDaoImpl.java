/*
 * Supplies the repository base for WflActionOption with a DAO looked up by class in DaoFactory,
 * new empty entities and the injected connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WflActionOption;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WflActionOptionDaoImpl extends AbstractDBRepository<WflActionOption>
    implements WflActionOptionDao {

  @Override
  protected BaseDao<WflActionOption> dao() {
    return DaoFactory.getDao(StepRequirementDao.class);
  }

  @Override
  protected WflActionOption newEntity() {
    // Each call yields a new instance, never a shared one.
    return new WflActionOption();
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
