package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCAAccess;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;

/**
 * Service that provides access to the basic trustcenter feature.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class TrustCenterService {

    @Inject
    private RequestContext dbHelper;

    @Inject
    private Connection connection;

    @Inject
    private OrgConfigInheritance dataAccess;

    /**
     * @return the DAO for trusted CAs.
     */
    private TrustedCADao trustedCaDao() {
        return DaoFactory.getDao(TrustedCADao.class);
    }

    /**
     * @return the DAO for the assignments of trusted CAs to orgs.
     */
    private TrustedCAAccessDao trustedCaAccessDao() {
        return DaoFactory.getDao(TrustedCAAccessDao.class);
    }

    /**
     * @return the DAO for the URLs of trusted CAs.
     */
    private TrustedCAURLDao trustedCaUrlDao() {
        return DaoFactory.getDao(TrustedCAURLDao.class);
    }

    /**
     * @return the DAO for the certificates of trusted CAs.
     */
    private TrustedCACertsDao trustedCaCertsDao() {
        return DaoFactory.getDao(TrustedCACertsDao.class);
    }

    /**
     * @return the DAO for the CA check configurations of orgs.
     */
    private OrgCACheckConfDao checkConfDao() {
        return DaoFactory.getDao(OrgCACheckConfDao.class);
    }

    /**
     * Returns a list of trusted CAs.
     *
     * @param orgId the org ID to be used.
     * @return a list of trusted CAs with a boolean value for each representing if they are linked to the given org ID.
     * @throws SQLException if an error occurs.
     * @throws ConfigException if an error occurs.
     * @throws PortalException if an error occurs.
     */
    @NotNull
    public List<TrustedCATO> findTrustedCAs(@NotNull Long orgId) throws SQLException, ConfigException, PortalException {

        // The list is loaded through the org config inheritance, so the org whose data is used may
        // differ from orgId.
        return dataAccess.<TrustedCA, TrustedCADao>getConfigList(orgId, ConfigType.TRUSTCENTER_CONFIG, o -> {
            try {
                // The loader cannot throw checked exceptions, so SQLException is wrapped in an
                // unchecked ServiceStateException.
                return loadTrustedCAs(o.getOrgId());
            } catch (SQLException e) {
                throw new ServiceStateException("Cannot load list of trusted CA and assignments to org.", e);
            }
        }, connection)
                .stream()
                .map(TrustedCATO::fromTrustedCA)
                .collect(Collectors.toList());
    }

    /**
     * Returns a list of trusted CAs.
     *
     * @param orgId the org ID to be used.
     * @return a list of trusted CAs with a boolean value for each representing if they are linked to the given org ID.
     * @throws SQLException if an error occurs.
     */
    private List<TrustedCA> loadTrustedCAs(@NotNull Long orgId) throws SQLException {

        // Loads all trusted CAs; which ones belong to the org is marked in the loop below.
        List<TrustedCA> cas = trustedCaDao().findTrustedCAs(false, orgId, connection);
        // A set of the CA IDs assigned to the org gives a constant-time lookup per CA in the loop.
        Set<Long> accessIds = trustedCaAccessDao().findByOrgId(orgId, connection)
                .stream()
                .map(TrustedCAAccess::getTrustedCAId)
                .collect(Collectors.toSet());

        for (TrustedCA ca : cas) {
            // Each CA is stamped with the org it was evaluated for, so the assigned flag refers to
            // that org.
            ca.setOrgId(orgId);
            ca.setAssigned(accessIds.contains(ca.getId()));
        }
        return cas;
    }

    /**
     * Returns a trusted CA.
     *
     * @param caId the CA ID to be used.
     * @param orgId the org ID to be used.
     * @return a trusted CA.
     * @throws SQLException if an error occurs.
     * @throws ConfigException if an error occurs.
     */
    @NotNull
    public TrustedCATO findTrustedCA(@NotNull Long caId, @NotNull Long orgId) throws SQLException, ConfigException {

        // The cast gives getConfig the type of the lambda.
        return TrustedCATO.fromTrustedCA(dataAccess.getConfig(orgId, ConfigType.TRUSTCENTER_CONFIG,
                (Function<OrgIdHolder, TrustedCA>) o -> {
            try {
                // Uses the org ID from the inheritance context, not necessarily the orgId that was
                // passed in.
                return loadTrustedCA(caId, o.getOrgId());
            } catch (SQLException | PortalException | ConfigException e) {
                // Checked exceptions are wrapped because the loader function cannot declare them.
                throw new ServiceStateException(
                        "Cannot load trusted CA with ID '" + caId + "' for org '" + o.getOrgId() + "'.", e);
            }
        }, connection));
    }

    /**
     * Returns a trusted CA.
     *
     * @param caId the CA ID to be used.
     * @param orgId the org ID to be used.
     * @return a trusted CA.
     * @throws SQLException if an error occurs.
     * @throws PortalException if more than 1 check configuration per CA ID and org is found in the database.
     * @throws ConfigException if an error occurs.
     */
    private TrustedCA loadTrustedCA(@NotNull Long caId, @NotNull Long orgId)
            throws SQLException, PortalException, ConfigException {
        // The CA is loaded without an org filter; only the assignment flag, URLs, certificates and
        // check configuration are added to it.
        TrustedCA entity = trustedCaDao().findById(caId, connection);

        TrustedCAAccess criterion = new TrustedCAAccess();
        criterion.setOrgId(orgId);
        criterion.setTrustedCAId(caId);
        // A CA counts as assigned if at least one access row exists for this CA and org.
        entity.setAssigned(trustedCaAccessDao().count(criterion, connection) > 0L);

        entity.setOrgId(orgId);

        TrustedCAURL urlCriterion = new TrustedCAURL();
        urlCriterion.setTrustedCAId(caId);
        entity.setUrls(trustedCaUrlDao().find(urlCriterion, connection));

        TrustedCACerts bytesCriterion = new TrustedCACerts();
        bytesCriterion.setTrustedCAId(caId);
        entity.setCerts(trustedCaCertsDao().find(bytesCriterion, connection));

        OrgCACheckConf checkConfCriterion = new OrgCACheckConf();
        checkConfCriterion.setTrustedCAId(caId);
        checkConfCriterion.setOrgId(orgId);
        List<OrgCACheckConf> checkConfList = checkConfDao().find(checkConfCriterion, connection);

        // If there are more instances of certificate check types, throw an exception
        if (CollectionUtils.isNotEmpty((Collection) checkConfList) && checkConfList.size() != 1) {
            throw new PortalException("Found " + checkConfList.size() + " instances of certificate check types for " +
                    "trusted CA with id '" + caId + "' and org '" + orgId + "'.");
        }

        // Sets null when the org has no check configuration for this CA.
        entity.setCheckConf((OrgCACheckConf) CollectionUtils.firstOrNull(checkConfList));

        return entity;
    }

    /**
     * Enqueues the re-initialization of the certificate chain validator after any type of changes were made to
     * certificates.
     *
     * @param enqueuer the task enqueuer that should be used to start the re-initialization.
     */
    public void enqueueReinit(@NotNull CallableConsumer enqueuer) {

        Objects.requireNonNull(enqueuer, "Cannot add re-initialization of the certificate chain validator to queue. " +
                "Action enqueuer is null.");

        // Only the callable is queued here; whether and when it runs depends on the enqueuer.
        enqueuer.accept((Callable<Void>) () -> {
            reinitValidator();
            // The callable has type Void, so it must return null.
            return null;
        });
    }

    /**
     * Re-initializes the certificate chain validator after any type of changes were made to certificates.
     */
    public void reinitValidator() {

        // Uses its own connection, not the injected one, so the re-initialization is committed
        // separately from the caller's transaction.
        Connection connection = null;
        try {
            connection = dbHelper.openConnection();
            dbHelper.reinitCertificateValidator(connection);
            dbHelper.commit(connection);
        } catch (Exception e) {
            // Errors are only logged and rolled back; the caller is not told that
            // re-initialization failed.
            dbHelper.rollback(connection, "Could not re-init the DSMS certificate chain validator", e);
        } finally {
            // Closing happens in all cases, also when opening the connection failed and it is
            // still null.
            dbHelper.close(connection);
        }
    }

    /**
     * Returns all trusted certificates linked to an org.
     *
     * @param orgId the org ID to be used.
     * @return information about the trusted certificates.
     * @throws SQLException if an error occurs.
     * @throws ConfigException if an error occurs.
     */
    public TrustedCAIssuers findTrustedCertificates(@NotNull Long orgId) throws SQLException, ConfigException {
        // The loader is called with the org chosen by config inheritance, and the result is typed
        // as TrustedCAIssuers.
        return dataAccess.getEntity(orgId,
                ConfigType.TRUSTCENTER_CONFIG,
                o -> loadTrustedCertificates(o.getOrgId()),
                TrustedCAIssuers.class,
                connection);
    }

    /**
     * Loads all trusted certificates linked to an org.
     *
     * @param orgId the org ID to be used.
     * @return information about the trusted certificates.
     */
    private TrustedCAIssuers loadTrustedCertificates(@NotNull Long orgId) {
        TrustedCAIssuers issuers = null;
        try {
            // Uses the injected connection of the service, not a separate transaction.
            issuers = trustedCaCertsDao().loadIssuers(this.connection, true, orgId);
        } catch (Exception e) {
            // A load failure is logged and null is returned instead of throwing.
            Log.logException(e);
            Log.error("Cannot load trusted certificates from data base: " + e.getMessage());
        }

        // Null covers both a failed load and an empty result; both are logged as errors.
        if (null != issuers)
            Log.debug("Found " + issuers.getIssuerCount() + " trusted CA certificate issuers in data base for orgID=" + orgId);
        else
            Log.error("Did not find any trusted CA certificates in data base for orgID " + orgId);

        return issuers;
    }

    /**
     * Updates the access state of a trustcenter. Assign or unassign the given trustcenter to the given org.
     *
     * @param trustCenterId the unique trustcenter ID.
     * @param enable true for enabling trustcenter access. False for disabling trustcenter access.
     * @param orgId the org ID to be used.
     * @throws PortalException if an error occurs.
     * @throws SQLException if an error occurs.
     * @throws ConfigException if an error occurs.
     */
    public void updateTrustCenterAccess(@NotNull Long trustCenterId, boolean enable, @NotNull Long orgId)
            throws PortalException, SQLException, ConfigException {

        // The cast gives updateConfigWithSupplier the type of the lambda.
        dataAccess.updateConfigWithSupplier(orgId, ConfigType.TRUSTCENTER_CONFIG, (LongValueExtractor<OrgIdHolder>) o -> {
            try {
                // Applies the change to the org given by the inheritance context.
                applyTrustCenterAccess(trustCenterId, enable, o.getOrgId());
            } catch (ConfigException | SQLException e) {
                throw new ServiceStateException("Cannot update access of trustcenter.", e);
            }
            // Returns a constant 1 whatever the change affected.
            return 1L;
        }, connection);
    }

    /**
     * Updates the access state of a trustcenter. Assign or unassign the given trustcenter to the given org.
     *
     * @param trustCenterId the unique trustcenter ID.
     * @param enable true for enabling trustcenter access. False for disabling trustcenter access.
     * @param orgId the org ID to be used.
     * @throws ConfigException if an error occurs.
     * @throws SQLException if an SQL exception occurs.
     */
    private void applyTrustCenterAccess(@NotNull Long trustCenterId, boolean enable, @NotNull Long orgId)
            throws ConfigException, SQLException {

        // Both IDs are checked here because this method is what runs inside the update lambda.
        Objects.requireNonNull(trustCenterId, "Cannot update trustcenter org access. TrustCenterId is null.");
        Objects.requireNonNull(orgId, "Cannot update trustcenter org access. OrgId is null.");
        Log.info((enable ? "Assign trustcenter to mandant" : "Remove trustcenter from mandant") +
                " with orgId '" + orgId + "'.");

        // Deleting first makes the update idempotent: enabling twice still leaves only one
        // assignment row.
        final TrustedCAAccessDao dao = trustedCaAccessDao();

        // Remove the existing assignment before re-adding it.
        dao.deleteAccess(trustCenterId, orgId, this.connection);

        // When disabling, the delete above is all that is needed.
        if (enable)
            dao.insertAccess(trustCenterId, orgId, this.connection);
    }

    /**
     * Updates the level of a trustcenter:
     *
     * @param trustedCAId the unique trustcenter ID.
     * @param caCheckType this type describes the level of a trustcenter.
     * @param orgId the org ID to be used.
     * @throws PortalException if an error occurs.
     * @throws SQLException if an error occurs.
     * @throws ConfigException if an error occurs.
     */
    public void updateCheckType(@NotNull Long trustedCAId, int caCheckType, @NotNull Long orgId)
            throws PortalException, SQLException, ConfigException {

        Objects.requireNonNull(trustedCAId, "Cannot update trustcenter CA check type. TrustedCAId is null.");
        Objects.requireNonNull(orgId, "Cannot update trustcenter CA check type. OrgId is null.");
        Log.info("Update CA check type of trustcenter with ID '" + trustedCAId + "' for orgId '" + orgId + "'.");

        // Unlike updateTrustCenterAccess, the lambda writes to the passed orgId and not to the org
        // from the context.
        dataAccess.updateConfigWithSupplier(orgId, ConfigType.TRUSTCENTER_CONFIG, (LongValueExtractor<OrgIdHolder>) o -> {
            try {
                trustedCaDao().updateCheckType(trustedCAId, caCheckType, orgId, this.connection);
            } catch (SQLException | ConfigException | QueryException e) {
                throw new ServiceStateException("Cannot update CA check type", e);
            }
            return 1L;
        }, connection);

        // The cache is invalidated after the update so that later checks read the new check type.
        CacheFactory.getInstance().invalidate(orgId);
    }
}
