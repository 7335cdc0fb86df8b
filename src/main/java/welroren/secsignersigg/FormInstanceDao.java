/*
 * Request-scoped repository for form instances: the base class carries out CRUD, and this class
 * hands it the query object, a blank instance and the request's injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.forms.bo.FormInstance;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FormInstanceDao extends AbstractDBRepository<FormInstance> implements FormInstanceService {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<FormInstance> dao() {
        return DaoFactory.getDao(FormInstanceQuery.class);
    }

    @Override
    protected FormInstance newEntity() {
        return new FormInstance();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
