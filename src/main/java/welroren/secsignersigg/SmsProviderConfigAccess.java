/*
 * Gives config access for SmsProvConfig under type SMS_PROVIDER_CONFIG. Read and write checks each
 * cover one v2 REST settings method. The default entity sets the org id and a per-message SMS
 * limit of 3.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SmsProvConfig;

public class SmsProviderConfigAccess extends ConfigService<SmsProvConfig, SmsProvConfigDao> {

    @NotNull
    private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings");
    @NotNull
    private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings");

    @Override
    @NotNull
    public ConfigType getType() {
        return ConfigType.SMS_PROVIDER_CONFIG;
    }

    @NotNull
    @Override
    public Class<SmsProvConfig> getEntityClass() {
        return SmsProvConfig.class;
    }

    @NotNull
    @Override
    public Class<SmsProvConfigDao> getDaoClass() {
        return SmsProvConfigDao.class;
    }

    @Override
    @NotNull
    public Set<String> getReadPermissions() {
        return readPermissions;
    }

    @Override
    @NotNull
    public Set<String> getWritePermissions() {
        return writePermissions;
    }

    @Override
    public SmsProvConfig createDefault(@NotNull Long orgId) {
        // Only the org id and WebSmsMaxSmsPerMsg, set to 3, are filled in; other fields keep their
        // new-entity values.
        SmsProvConfig prov = new SmsProvConfig();
        prov.setOrgId(orgId);
        prov.setWebSmsMaxSmsPerMsg(3L);
        return prov;
    }

    @NotNull
    @Override
    public SmsProvConfig newEntity() {
        return new SmsProvConfig();
    }
}
