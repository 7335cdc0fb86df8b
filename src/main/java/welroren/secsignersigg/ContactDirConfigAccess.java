/*
 * Gives config access for ContactDirConfig under type CONTACT_DIR_CONFIG. isReadAllowed and
 * isWriteAllowed check one REST method name each, and the default entity is an active config for
 * the given org. Loading and the hooks keep the base no-op defaults.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.ContactDirConfig;

public class ContactDirConfigAccess extends ConfigService<ContactDirConfig, ContactDirConfigDao> {

    @NotNull
    private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.v1.ContactDirConfig.getConfig");
    @NotNull
    private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest.v1.ContactDirConfig.updateConfig");

    @Override
    @NotNull
    public ConfigType getType() {
        return ConfigType.CONTACT_DIR_CONFIG;
    }

    @NotNull
    @Override
    public Class<ContactDirConfig> getEntityClass() {
        return ContactDirConfig.class;
    }

    @NotNull
    @Override
    public Class<ContactDirConfigDao> getDaoClass() {
        return ContactDirConfigDao.class;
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
    public ContactDirConfig createDefault(@NotNull Long orgId) {
        // Only the org id and the active flag are set; every other field stays as a new
        // ContactDirConfig leaves it.
        ContactDirConfig prov = new ContactDirConfig();
        prov.setOrgId(orgId);
        prov.setActive(Boolean.TRUE);
        return prov;
    }

    @NotNull
    @Override
    public ContactDirConfig newEntity() {
        return new ContactDirConfig();
    }
}
