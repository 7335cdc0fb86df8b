/*
 * Configuration handler for UserConfig entities backed by the generic ConfigDao, with one read and
 * one write permission naming the user-configuration REST methods.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserConfig;

public class UserConfigHandler extends ConfigService<UserConfig,ConfigDao> {
    @NotNull
    private static Set<String> readPermissions =  Collections.singleton("welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration");
    
    @NotNull
    private static Set<String> writePermissions =  Collections.singleton("welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration");
    
    @NotNull
    @Override
    public ConfigType getType()
    {
        return ConfigType.USER_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() {
         return readPermissions;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() 
    {
        return writePermissions;
    }

    @Override
    public UserConfig createDefault(@NotNull Long orgId) 
    {
        // Unlike handlers that return null, this one takes its default from the configuration
        // ConfigDao finds for the organization.
        return ConfigDao.getForOrg(orgId);
    }

    @NotNull
    @Override
    public UserConfig newEntity() 
    {
        return new UserConfig();
    }

    @NotNull
    @Override
    public Class<UserConfig> getEntityClass()
    {
        return UserConfig.class;
    }

    @NotNull
    @Override
    public Class<ConfigDao> getDaoClass() {
        // The plain ConfigDao serves as the DAO class here, not a type-specific one.
        return ConfigDao.class;
    }

}
