/*
 * Connects the generic database repository to Contact: the DAO comes from DaoFactory for
 * ContactDao, new examples are empty Contacts, and queries use the connection injected per
 * request.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.bo.Contact;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDBRepository extends AbstractDBRepository<Contact> implements ContactRepository {

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<Contact> dao() {
        return DaoFactory.getDao(ContactDao.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Contact newEntity() {
        return new Contact();
    }

	@Override
	protected Connection getConnection() {
		return connection;
	}
}
