/*
 * Request-scoped database repository for IdCard entities. It gives the AbstractDBRepository base a
 * DaoFactory DAO for IdCardMapper, a new empty IdCard, and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.user.bo.IdCard;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class IdCardRepositoryImpl extends AbstractDBRepository<IdCard> implements IdCardRepository {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<IdCard> dao() {
        return DaoFactory.getDao(IdCardMapper.class);
    }

    @Override
    protected IdCard newEntity() {
        return new IdCard();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
