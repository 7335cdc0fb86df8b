/*
 * Connects the generic database repository to ContactDirGroup: the DAO comes from DaoFactory for
 * ContactDirGroupDao, new examples are empty ContactDirGroups, and queries use the connection
 * injected per request.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirGroup;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirGroupDBRepository extends AbstractDBRepository<ContactDirGroup> implements ContactDirGroupRepository {

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<ContactDirGroup> dao() {
        return DaoFactory.getDao(ContactDirGroupDao.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ContactDirGroup newEntity() {
        return new ContactDirGroup();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
