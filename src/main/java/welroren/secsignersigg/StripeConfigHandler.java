/*
 * Configuration handler for StripeConfig that gives ConfigService its type, its entity and DAO
 * classes, and one read and one write permission, each held in an immutable single-element set.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;

public class StripeConfigHandler extends ConfigService<StripeConfig, StripeConfigDao2>
{
    /**
     * Collections.singleton sets cannot be changed, so every caller sees the same one permission.
     */
    @NotNull
    private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.v2.StripeConfiguration.getSettings");
    
    @NotNull
    private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest.v2.StripeConfiguration.changeSettings");
    
    @NotNull
    @Override
    public ConfigType getType() 
    {
        return ConfigType.STRIPE_CONFIG;
    }

    @NotNull
    @Override
    public Set<String> getReadPermissions() 
    {
        return readPermissions;
    }

    @NotNull
    @Override
    public Set<String> getWritePermissions() 
    {
        return writePermissions;
    }

    @Override
    public StripeConfig createDefault(@NotNull Long orgId) 
    {
        // Always returns null, so no default StripeConfig is created for any organization.
        return null;
    }

    @NotNull
    @Override
    public StripeConfig newEntity() 
    {
        return new StripeConfig();
    }

    @NotNull
    @Override
    public Class<StripeConfig> getEntityClass() 
    {
        return StripeConfig.class;
    }

    @NotNull
    @Override
    public Class<StripeConfigDao2> getDaoClass() 
    {
        return StripeConfigDao2.class;
    }

}
