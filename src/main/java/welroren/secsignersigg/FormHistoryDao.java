/*
 * Request-scoped repository for form history entries; inherited logic does the CRUD work with the
 * query object, the new-entity factory and the injected connection supplied here.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.workflow.bo.FormHistory;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FormHistoryDao extends AbstractDBRepository<FormHistory> implements FormHistoryService {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<FormHistory> dao() {
        return DaoFactory.getDao(FormHistoryQuery.class);
    }

    @Override
    protected FormHistory newEntity() {
        return new FormHistory();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
