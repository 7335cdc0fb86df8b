/*
 * Registers the SIGNUP config name with the three REST method names that OrgInheritActionProvider
 * grants through getPermissionNames.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SignUpRestRule
    extends OrgInheritActionProvider {

    /**
     * Wrapped unmodifiable, since getPermissionNames returns this shared instance.
     */
    @NotNull
    private static final Set<String> allowedMethods =
        Collections.unmodifiableSet(CollectionUtils.newSet(new String[]{
            "welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
            "welroren.secsignid.rest.v1.SignUp.getSignUpRequestList",
            "welroren.secsignid.rest.v1.SignUp.sendSignUpInvite"
        }));

    @Override
    @NotNull
    public ConfigName getType() {
        return ConfigName.SIGNUP;
    }

    @Override
    @NotNull
    public Set<String> getPermissionNames() {
        return allowedMethods;
    }

}
