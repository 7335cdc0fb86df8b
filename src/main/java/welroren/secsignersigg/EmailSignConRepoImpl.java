/*
 * Request-scoped database repository for EmailSignCon that fills AbstractDBRepository's hooks with
 * the EmailSignConDao from DaoFactory, a new empty entity and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignCon;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class EmailSignConRepoImpl extends AbstractDBRepository<EmailSignCon> implements EmailSignConRepo {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<EmailSignCon> dao() {
        return DaoFactory.getDao(EmailSignConDao.class);
    }

    @Override
    protected EmailSignCon newEntity() {
        return new EmailSignCon();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
