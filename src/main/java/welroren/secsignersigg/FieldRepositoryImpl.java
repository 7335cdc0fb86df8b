/*
 * Request-scoped database repository for Field entities. It hands the AbstractDBRepository base a
 * DAO obtained from DaoFactory for FormInstanceDao2, a new empty Field, and the injected
 * connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.forms.bo.Field;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FieldRepositoryImpl extends AbstractDBRepository<Field> implements FieldRepository {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<Field> dao() {
        return DaoFactory.getDao(FormInstanceDao2.class);
    }

    @Override
    protected Field newEntity() {
        return new Field();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
