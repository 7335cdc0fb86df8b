package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirectory;

/**
 * Request scoped repository for contact directories, with generic CRUD only.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirectoryDBRepository extends AbstractDBRepository<ContactDirectory> implements ContactDirectoryRepository {

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<ContactDirectory> dao() {
        return DaoFactory.getDao(ContactDirectoryDao.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ContactDirectory newEntity() {
        return new ContactDirectory();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
