package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserConfig;

/**
 * Handles actions performed on user config objects.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserConfigService2 {

    /**
     * The connection to use for access to the database.
     */
    @Inject
    private Connection connection;

    /**
     * Access to organization-based configuration inheritance.
     */
    @Inject
    private OrgConfigInheritance dataAccess;

    /**
     * Handles updating of user config.
     */
    @Inject
    private ScheduleUpdater configWriter;


    /*
     * Some user config data (user contingent flag, profile change history flag and TOS version) is cached per org.
     */
    private static OrgCache<Boolean> userContingentFlags = new OrgCacheImpl<>(orgId -> false);
    /**
     * The loader returns false for orgs without a cached value.
     */
    private static OrgCache<Boolean> profileHistoryFlags = new OrgCacheImpl<>(orgId -> false);
    /**
     * The TOS version defaults to null for orgs without a cached value.
     */
    private static OrgCache<String> tosVersions = new OrgCacheImpl<>(orgId -> null);

    /**
     * Convenience method to simultaneously cache some fast access values from a {@link UserConfig} object.
     *
     * @param config the {@link UserConfig} object to extract the values from. If this is {@code null}, this method
     *               returns immediately.
     * @return the given user config object.
     */
    private static UserConfig cacheConfig(UserConfig config) {
        // Null is passed through so callers can wrap a lookup that found nothing.
        if (config == null) {
            return null;
        }
        // All three cached values are keyed by the org of the config itself, not by the org that
        // was asked for.
        Long orgId = config.getOrgId();
        // A config that does not set a flag (e.g. the default of an org without one) caches false.
        userContingentFlags.put(orgId, Boolean.TRUE.equals(config.getEnableUserContngnt()));
        profileHistoryFlags.put(orgId, Boolean.TRUE.equals(config.getEnblPrflChngHstry()));
        tosVersions.put(orgId, config.getTosVersion());
        return config;
    }

    /**
     * Reads the flag that indicates if the 'user contingent' feature was enabled for the given org from cache or from a
     * new database transaction if it is not already contained in the cache.
     *
     * @param orgId the ID of the org to get the flag for.
     * @return {@code true} if the flag is set for the given org, {@code false} otherwise.
     */
    public static boolean isUserContingentEnabled(@NotNull Long orgId) {
        // Static access for callers without an injected service instance; it opens a transaction
        // of its own.
        Objects.requireNonNull(orgId, "Cannot get flag 'user contingent' via static access. OrgId is null.");

        // The database is only read on a cache miss; once cached, a value is never reloaded here.
        if (!userContingentFlags.hasOrgId(orgId)) {
            RequestContext dbHelper = RequestContext.current();
            Connection connection = null;
            try {
                connection = dbHelper.openConnection();

                UserConfig orgConfigKey = new UserConfig();
                orgConfigKey.setOrgId(orgId);
                // An org without a config row of its own has the default false, not cached.
                UserConfig orgConfig = BaseDao.firstOrDefault(
                        userConfigDao().find(orgConfigKey, connection),
                        "UserConfig", orgId, () -> null
                );

                cacheConfig(orgConfig);

                dbHelper.commit(connection);

            } catch (SQLException e) {
                // Failures are rolled back and not rethrown, so the lookup below then uses the
                // default false.
                dbHelper.rollback(connection, e);
            } finally {
                // Closing runs even when opening the connection failed and the variable is still
                // null.
                dbHelper.close(connection);
            }
        }

        // If loading failed, this returns the cache default false instead of reporting the error.
        return userContingentFlags.lookup(orgId);
    }

    /**
     * @return a DAO object to ease access to user config objects of organizations.
     */
    public static ConfigDao userConfigDao() {
        return (ConfigDao) OrgConfigInheritance.createRepository(UserConfig.class);
    }

    /**
     * Finds the user configuration for the given org and caches its fast access values.
     *
     * @param orgId the ID of the org to find the user config for.
     * @return the user config found for the given orgId.
     * @throws SQLException if the configuration cannot be accessed
     * @throws ConfigException if there are any other problems accessing the configurations.
     */
    public UserConfig findUserConfig(@NotNull Long orgId) throws SQLException, ConfigException {

        // Loads through config inheritance and refreshes the cache with the values of the config
        // that was returned.
        return cacheConfig((UserConfig) dataAccess.getConfigForOrg(orgId, ConfigType.USER_CONFIG, connection));
    }

    /**
     * Counts the number of user configuration table entries for the given orgId.
     *
     * @param orgId the orgId to test.
     * @return the number of entries tied to the given orgId.
     * @throws ConfigException if there are database problems.
     */
    public long countUserConfigs(@NotNull Long orgId) throws ConfigException, SQLException {

        // Counts through the inheritance layer for the user config type.
        return dataAccess.countConfigs(orgId, ConfigType.USER_CONFIG, connection);
    }

    /**
     * Saves the given set of user configuration properties to the specific user configuration of the chosen tenant. If
     * there is no such specific configuration, one is created.
     *
     * @param newUserConfig the user configuration that was provided by the user for saving.
     * @param orgId the org ID to be used.
     * @throws PortalException if an error occurs.
     * @throws SQLException if there is a problem accessing associated database tables.
     * @throws ConfigException if an error occurs.
     */
    public void saveUserConfig(@NotNull UserConfig newUserConfig, @NotNull Long orgId)
            throws PortalException, SQLException, ConfigException {

        Objects.requireNonNull(newUserConfig,
                "Cannot update user configuration because userconfig is null!");
        Objects.requireNonNull(orgId,
                "Cannot update user configuration because orgid is null!");

        // A config row is created first, because saveConfig expects one to exist for the org.
        if (!hasUserConfig(orgId)) {

            dataAccess.insertDefaultConfig(orgId, ConfigType.USER_CONFIG, connection);
        }

        dataAccess.updateOrgConfig(orgId, ConfigType.USER_CONFIG, newUserConfig, connection);

        // The cache is updated from the given object, keyed by its own org ID and not by the orgId
        // parameter.
        cacheConfig(newUserConfig);
    }

    /**
     * Returns true if the user configuration exists for an orgid.
     *
     * @param orgId the org ID to be used.
     * @return true if a user configuration exists for the orgid.
     * @throws ConfigException if there is more than 1 user configuration for the given orgid.
     * @throws SQLException if there is a problem accessing associated database tables.
     */
    private boolean hasUserConfig(Long orgId)
            throws ConfigException, SQLException {

        Objects.requireNonNull(orgId,
                "Cannot check user configuration for an orgid because orgid is null!");

        UserConfig subConfigCriterion = new UserConfig();
        subConfigCriterion.setOrgId(orgId);
        // Counts only rows that belong directly to this org, ignoring inherited ones.
        long count = userConfigDao().count(subConfigCriterion, this.connection);

        // More than one row for an org is treated as inconsistent data and reported as
        // ConfigException.
        if (count > 1) {

            throw new ConfigException("Found " + count + " user configurations for org with ID '" + orgId
                    + "'. Must be exactly 1!");
        }

        return count > 0;
    }

    /**
     * Finds the version of the terms of service for given org, from cache or from its user configuration.
     *
     * @param orgId the ID of the org to get the TOS version for.
     * @return the TOS version for the given org.
     * @throws SQLException if the user configuration could not be accessed.
     * @throws ConfigException if there are any problems accessing the configurations.
     */
    public String findTosVersion(@NotNull Long orgId) throws SQLException, ConfigException {
        Objects.requireNonNull(orgId, "Cannot get TOS version. OrgId is null.");

        if (!tosVersions.hasOrgId(orgId)) {
            // Loading the config also caches the version through cacheConfig; the put below writes
            // the same value again.
            UserConfig config = findUserConfig(orgId);
            tosVersions.put(orgId, config.getTosVersion());
        }

        return tosVersions.lookup(orgId);
    }

    /**
     * Reads the flag that indicates if the 'profile change history' feature was enabled for the given org either from
     * cache or from a new database transaction if it is not already contained in the cache.
     *
     * @param orgId the ID of the org to get the flag for.
     * @return {@code true} if the flag is set for the given org, {@code false} otherwise.
     * @throws ConfigException if there are any problems accessing the configurations.
     * @throws SQLException if the user configuration could not be accessed.
     */
    public boolean isProfileChangeHistoryEnabled(@NotNull Long orgId) throws ConfigException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get flag 'profile change history'. OrgId is null.");

        // On a cache miss the config is loaded within the injected connection, not in a
        // transaction of its own.
        if (!profileHistoryFlags.hasOrgId(orgId)) {
            cacheConfig(findUserConfig(orgId));
        }

        return profileHistoryFlags.lookup(orgId);
    }

    /**
     * Reads the flag that indicates if the 'user contingent' feature was enabled for the given org either from cache or
     * from a new database transaction if it is not already contained in the cache.
     *
     * @param orgId the ID of the org to get the flag for.
     * @return {@code true} if the flag is set for the given org, {@code false} otherwise.
     * @throws SQLException if an error occurs to fetch database objects.
     * @throws ConfigException if there are any problems accessing the configurations.
     */
    public boolean isUserContingentFlagSet(@NotNull Long orgId) throws ConfigException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get flag 'user contingent'. OrgId is null.");

        // Same value as isUserContingentEnabled, but errors are thrown instead of swallowed.
        if (!userContingentFlags.hasOrgId(orgId)) {
            cacheConfig(findUserConfig(orgId));
        }

        return userContingentFlags.lookup(orgId);
    }

    /**
     * Re-syncs the user config of each org collected for the given org.
     *
     * @param orgId the org ID to be used.
     * @throws ConfigException if an error occurs.
     * @throws SQLException if an error occurs.
     * @throws PortalException if an error occurs.
     */
    public void resyncUserConfigs(@NotNull Long orgId) throws ConfigException, SQLException, PortalException {
        // Writes the user config of every collected org, one update each, through the injected
        // connection.
        for (Long subOrgId : OrgAccess.collectOrgIds(orgId)) {
            configWriter.updateUserSchedules(findUserConfig(subOrgId), connection);
        }
    }
}
