/*
 * Request-scoped repository for the entities linking form sections to components; the base
 * repository implements CRUD, and this class contributes the matching query object, empty entities
 * and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.forms.bo.FormSectionComp;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FormSectionCompDao extends AbstractDBRepository<FormSectionComp> implements FormSectionCompService {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<FormSectionComp> dao() {
        return DaoFactory.getDao(FormSectionCompQuery.class);
    }

    @Override
    protected FormSectionComp newEntity() {
        return new FormSectionComp();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
