/*
 * Serves as the abstract base for inherit-action providers. A subclass names its ConfigName and
 * the permission names it covers. createAction builds an inactive OrgInheritAction for an org,
 * named by the type's display name; for SIGNUP that name is "SignUp".
 */
package welroren.secsignersigg;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritAction;

public abstract class OrgInheritActionProvider<T> {

    @NotNull
    public abstract ConfigName getType();

    @NotNull
    public abstract Set<String> getPermissionNames();

    @NotNull
    public OrgInheritAction createAction(@NotNull Long orgId) {
        final OrgInheritAction action = new OrgInheritAction();
        action.setOrgId(orgId);
        action.setActionName(getType().getDisplayName());
        action.setActive(false);
        return action;
    }
}
