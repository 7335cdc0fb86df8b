/*
 * Connects the generic database repository to ContactDirGrpEnt: the DAO comes from DaoFactory for
 * ContactDirGrpEntDao, new examples are empty ContactDirGrpEnts, and queries use the connection
 * injected per request.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirGrpEnt;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class ContactDirGrpEntDBRepository extends AbstractDBRepository<ContactDirGrpEnt> implements ContactDirGrpEntRepository {

    @Inject
    private Connection connection;

    @SuppressWarnings("unchecked")
    @Override
    protected BaseDao<ContactDirGrpEnt> dao() {
        return DaoFactory.getDao(ContactDirGrpEntDao.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ContactDirGrpEnt newEntity() {
        return new ContactDirGrpEnt();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
