/*
 * Connects WflPfSgnrChange CRUD to a query object from DaoFactory, a no-argument entity factory
 * and a field-injected JDBC connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WflPfSgnrChange;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WflPfSgnrChangeDaoImpl extends AbstractDBRepository<WflPfSgnrChange>
    implements WflPfSgnrChangeDao {

  @Override
  protected BaseDao<WflPfSgnrChange> dao() {
    // The DAO is fetched from the factory on every call rather than cached here.
    return DaoFactory.getDao(WflPfSgnrChangeQuery.class);
  }

  @Override
  protected WflPfSgnrChange newEntity() {
    return new WflPfSgnrChange();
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
