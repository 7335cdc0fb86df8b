package welroren.secsignersigg;

import java.sql.Connection;

import welroren.secpki.bo.EmailEncrConHist;

/**
 * Request-scoped repository; the connection it hands to the base class is the one injected for the
 * current request.
 */
@ServiceBean(server = ServerKind.IDSERVER, scope = BeanScope.REQUEST)
public class EmailEncrConHistRepoImpl extends AbstractDBRepository<EmailEncrConHist> implements EmailEncrConHistRepo {

    @Injected
    private Connection connection;

    /**
     * Supplies the DAO that the base repository uses for all CRUD on history rows.
     */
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
