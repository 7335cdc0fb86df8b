/*
 * Request-scoped database repository for EmailEncrCon that fills AbstractDBRepository's hooks with
 * the EmailEncrConDao from DaoFactory, a new empty entity and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.EmailEncrCon;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class EmailEncrConRepoImpl extends AbstractDBRepository<EmailEncrCon> implements EmailEncrConRepo {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<EmailEncrCon> dao() {
        return DaoFactory.getDao(EmailEncrConDao.class);
    }

    @Override
    protected EmailEncrCon newEntity() {
        return new EmailEncrCon();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
