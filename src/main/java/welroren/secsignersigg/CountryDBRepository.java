/*
 * Connects the generic database repository to Country: the DAO comes from DaoFactory for
 * CountryDao, new examples are empty Countries, and queries use the connection injected per
 * request.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.bo.Country;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class CountryDBRepository extends AbstractDBRepository<Country> implements CountryRepository {

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<Country> dao() {
        return DaoFactory.getDao(CountryDao.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Country newEntity() {
        return new Country();
    }

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
