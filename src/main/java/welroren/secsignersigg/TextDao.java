/*
 * Request-scoped CRUD service for Text in the IDSERVER module, backed by the DaoFactory's
 * DefaultEMailGroupDao and the Connection injected into each instance.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.bo.Text;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class TextDao extends AbstractDBRepository<Text> implements TextService {

    @Inject
    private Connection connection;

    @Override
	protected BaseDao<Text> dao() {
		return DaoFactory.getDao(DefaultEMailGroupDao.class);
	}

	@Override
	protected Text newEntity() {
		return new Text();
	}

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
