/*
 * Connects the generic database repository to Component: the DAO comes from DaoFactory for
 * ComponentDao, new examples are empty Components, and queries run on the connection injected for
 * the current request.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.forms.bo.Component;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ComponentDBRepository extends AbstractDBRepository<Component> implements ComponentRepository {

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<Component> dao() {
        return DaoFactory.getDao(ComponentDao.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Component newEntity() {
        return new Component();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
