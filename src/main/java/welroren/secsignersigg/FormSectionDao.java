/*
 * Request-scoped repository for form sections: inherited code performs the CRUD operations, while
 * this class supplies the query object, a fresh entity and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.forms.bo.FormSection;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FormSectionDao extends AbstractDBRepository<FormSection> implements FormSectionService {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<FormSection> dao() {
        return DaoFactory.getDao(FormSectionQuery.class);
    }

    @Override
    protected FormSection newEntity() {
        return new FormSection();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
