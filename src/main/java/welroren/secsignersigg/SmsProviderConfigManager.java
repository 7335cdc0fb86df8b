/*
 * Reads, saves and deletes an organisation's SMS provider settings through the injected
 * OrgConfigInheritance helper, and can seed the first record from property defaults. saveSmsConfig
 * gives the helper an updater lambda that inserts or updates the row for the org id the helper
 * supplies. An update records which credential and sender fields are null by passing their names
 * to setNullFields. importSmsSettingsFromProperties runs only while no SMS config row exists at
 * all, and it then saves through the same path.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class SmsProviderConfigManager {

    @Inject
    private RequestContext propertyProvider;
    @Inject
    private Connection connection;
    /**
     * Holds the OrgConfigInheritance helper despite its name.
     */
    @Inject
    private OrgConfigInheritance daoFactory;

    private final SmsProvConfigDao smsConfigDao() {
        return (SmsProvConfigDao) OrgConfigInheritance.createRepository(SmsProvConfig.class);
    }

    /**
     * Resolution of the org's SMS_PROVIDER_CONFIG is left to the helper; the result is cast.
     */
    public SmsProvConfig getSmsConfig(@NotNull Long orgId)
            throws SQLException, ConfigException {

        return (SmsProvConfig) daoFactory.getConfigForOrg(orgId, ConfigType.SMS_PROVIDER_CONFIG,
                connection);

    }

    /**
     * The updater always reports 1 once upsertSmsConfig returns; failures surface only as its
     * exceptions.
     */
    public void saveSmsConfig(@NotNull SmsProvConfig smsConfig, @NotNull Long orgId)
            throws PortalException, SQLException, ConfigException {

        daoFactory.updateConfigWithUpdater(orgId, ConfigType.SMS_PROVIDER_CONFIG,
                smsConfig, (p, s) -> {
                    upsertSmsConfig(s, p.getOrgId());
                    return 1L;
                }, connection);

    }

    /**
     * Looks up the org's row, stamps dateChanged, then inserts when there is no row or updates the
     * row matching the org. QueryException is rewrapped as ConfigException.
     */
    private final void upsertSmsConfig(SmsProvConfig smsConfig, Long orgId)
            throws ConfigException, SQLException {

        Objects.requireNonNull(smsConfig,
                "Cannot update SMS configuration for an orgid because the smsConfig is null!");
        Objects.requireNonNull(orgId,
                "Cannot update SMS configuration for an orgid because orgid is null!");

        SmsProvConfig condition = new SmsProvConfig();
        condition.setOrgId(orgId);

        List<SmsProvConfig> oldConfigs = smsConfigDao().find(condition, connection);

        smsConfig.setDateChanged(new Date());

        if (oldConfigs.isEmpty()) {
            try {
                smsConfigDao().insert(smsConfig, connection);
            } catch (QueryException qe) {
                throw new ConfigException("Cannot insert sms config: " + qe.getMessage(), qe);
            }
        } else {
            try {
                // Collects the names of the four fields that are null and passes them to
                // setNullFields only when there is at least one.
                List<String> nullAttributes = new LinkedList<>();
                if (smsConfig.getWebSmsAccessToken() == null) {
                    nullAttributes.add("webSmsAccessToken");
                }
                if (smsConfig.getNexmoApiKey() == null) {
                    nullAttributes.add("nexmoApiKey");
                }
                if (smsConfig.getNexmoReqSigSecret() == null) {
                    nullAttributes.add("nexmoReqSigSecret");
                }
                if (smsConfig.getSenderNameOrNmbr() == null) {
                    nullAttributes.add("senderNameOrNmbr");
                }
                if (!nullAttributes.isEmpty()) {
                    smsConfig.setNullFields(nullAttributes.toArray(new String[0]));
                }
                smsConfigDao().update(smsConfig, condition, connection);
            } catch (QueryException qe) {
                throw new ConfigException("Cannot update SMS config: " + qe.getMessage(), qe);
            }
        }

    }

    /**
     * Returns null when no sender is set or when loading fails in any way; the exception is
     * reported, not thrown.
     */
    public String getDefaultSender(@NotNull Long orgId) {
        try {
            SmsProvConfig smsConfig = this.getSmsConfig(orgId);
            if (smsConfig.getSenderNameOrNmbr() == null) {
                return null;
            } else {
                return smsConfig.getSenderNameOrNmbr();
            }
        } catch (Exception e) {
            Log.reportError(e, "Can't get SMS Provider Config to read default sender");
        }
        return null;
    }

    /**
     * Deletion of the org's SMS_PROVIDER_CONFIG is left to the helper, and its count is returned.
     */
    public long deleteSmsConfig(@NotNull Long orgId)
            throws ConfigException, SQLException {

        return daoFactory.deleteInheritedConfig(orgId,
                ConfigType.SMS_PROVIDER_CONFIG, connection);

    }


    /**
     * Does nothing if any SMS config row exists. Otherwise it builds a config for the current
     * request's org from the four default values and saves it through saveSmsConfig.
     */
    public void importSmsSettingsFromProperties() throws SQLException, ConfigException, PortalException {


        if (smsConfigDao().countAll(connection) > 0L) {
            // SMS provider settings are already stored in the DB
            return;
        }


        final Long orgId = propertyProvider.getCurrentOrgId(connection);
        DefaultConfigValues defaults = propertyProvider.getDefaults();

        Log.warn("Importing SMS Provider Settings from the properties to the DB.");

        SmsProvConfig smsConfig = new SmsProvConfig();
        smsConfig.setOrgId(orgId);

        smsConfig.setWebSmsAccessToken(defaults.getWebSmsAccessToken());
        smsConfig.setNexmoApiKey(defaults.getNexmoApiKey());
        smsConfig.setNexmoReqSigSecret(defaults.getNexmoReqSigSecret());
        smsConfig.setSenderNameOrNmbr(defaults.getSenderNameOrNmbr());

        this.saveSmsConfig(smsConfig, orgId);
    }

}
