/*
 * Serves WorkflDocTmplt CRUD through a DaoFactory query object, fresh entities from newEntity and
 * the field-injected JDBC connection.
 */
package welroren.secsignersigg;

import welroren.workflow.bo.WorkflDocTmplt;

@Service(module = Module.SIGNATURE_PORTAL, scope = Scope.REQUEST)
public class WorkflDocTmpltDaoImpl extends AbstractDBRepository<WorkflDocTmplt>
    implements WorkflDocTmpltDao {

  @Override
  protected BaseDao<WorkflDocTmplt> dao() {
    return DaoFactory.getDao(WorkflDocTmpltQuery.class);
  }

  @Override
  protected WorkflDocTmplt newEntity() {
    return new WorkflDocTmplt();
  }
  
  /*
   * Injected SQL connection
   */
  @Inject
  private java.sql.Connection connection;
  
  @Override
  protected java.sql.Connection getConnection() {
    // Returns the stored injected connection; nothing here opens or closes it.
    return connection;
  }
}
