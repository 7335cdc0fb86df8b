/*
 * Gives config access for IdProfileConf under type IDPROFILE_CONFIG. Read and write checks each
 * cover one user profile REST method. The default entity comes from IdProfileConfDao's static
 * factory. The inheritance link differs from the base only in its type, which is 3 instead of 1.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.user.bo.IdProfileConf;

public class IdProfileConfigAccess extends ConfigService<IdProfileConf, IdProfileConfDao> {

    @NotNull
    private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration");
    @NotNull
    private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration");

    @Override
    @NotNull
    public ConfigType getType() {
        return ConfigType.IDPROFILE_CONFIG;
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
    @NotNull
    public IdProfileConf createDefault(@NotNull Long orgId) {
        // This delegates to the DAO's static createDefault, so the default values live there.
        return IdProfileConfDao.createDefault(orgId);
    }

    @NotNull
    @Override
    public IdProfileConf newEntity() {
        return new IdProfileConf();
    }

    @NotNull
    @Override
    public Class<IdProfileConf> getEntityClass() {
        return IdProfileConf.class;
    }

    @NotNull
    @Override
    public Class<IdProfileConfDao> getDaoClass() {
        return IdProfileConfDao.class;
    }

    @Override
    @NotNull
    public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
        // The base sets the org id, the config name and the visible, editable and copy flags to
        // false; only the type is then changed to 3.
        final OrgInheritConfig inheritance = super.createInheritConfig(orgId);
        inheritance.setInheritanceType(Long.valueOf(3L));
        return inheritance;
    }

}
