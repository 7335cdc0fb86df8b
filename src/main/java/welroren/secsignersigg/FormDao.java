/*
 * Request-scoped repository for forms: the inherited repository logic does the CRUD work, and this
 * class supplies the query object, a blank-entity factory and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.forms.bo.Form;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FormDao extends AbstractDBRepository<Form> implements FormDaoService {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<Form> dao() {
        return DaoFactory.getDao(FormService.class);
    }

    @Override
    protected Form newEntity() {
        return new Form();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
