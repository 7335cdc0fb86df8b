/*
 * Request-scoped database repository for FieldOption entities. It implements the three
 * AbstractDBRepository hooks: a DAO that DaoFactory returns for FieldOptionMapper, a blank
 * FieldOption from newEntity, and the injected connection from getConnection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.forms.bo.FieldOption;

/**
 * Repository for field options
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class FieldOptionRepositoryImpl extends AbstractDBRepository<FieldOption> implements FieldOptionRepository {

    //it is needed to connect
    @Inject
    private Connection connection;

    @Override
    protected BaseDao<FieldOption> dao (){
        return DaoFactory.getDao(FieldOptionMapper.class);
    }
    @Override
    protected FieldOption newEntity() {
        return new FieldOption();
    }
    @Override
    protected Connection getConnection() {
        return connection;
    }
}
