/*
 * Request-scoped database repository for EmailSignConHist that fills AbstractDBRepository's three
 * hooks: the EmailSignConHistDao from DaoFactory, a new empty entity, and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.EmailSignConHist;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class EmailSignConHistRepoImpl extends AbstractDBRepository<EmailSignConHist> implements EmailSignConHistRepo {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<EmailSignConHist> dao() {
        return DaoFactory.getDao(EmailSignConHistDao.class);
    }

    @Override
    protected EmailSignConHist newEntity() {
        return new EmailSignConHist();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
