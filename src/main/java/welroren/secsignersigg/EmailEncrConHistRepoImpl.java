/*
 * Request-scoped database repository for EmailEncrConHist that fills AbstractDBRepository's three
 * hooks: the EmailEncrConHistDao from DaoFactory, a new empty entity, and the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.EmailEncrConHist;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class EmailEncrConHistRepoImpl extends AbstractDBRepository<EmailEncrConHist> implements EmailEncrConHistRepo {

    @Inject
    private Connection connection;

    @Override
    protected BaseDao<EmailEncrConHist> dao() {
        return DaoFactory.getDao(EmailEncrConHistDao.class);
    }

    @Override
    protected EmailEncrConHist newEntity() {
        return new EmailEncrConHist();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
