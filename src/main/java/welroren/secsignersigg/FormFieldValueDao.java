/*
 * Request-scoped repository for form field values: the base repository performs every CRUD
 * operation, while this class only provides the query object, empty entities and the connection
 * injected for the request.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.forms.bo.FormFieldValue;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FormFieldValueDao extends AbstractDBRepository<FormFieldValue> implements FormFieldValueService {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<FormFieldValue> dao() {
        return DaoFactory.getDao(FormFieldValueQuery.class);
    }

    @Override
    protected FormFieldValue newEntity() {
        return new FormFieldValue();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
