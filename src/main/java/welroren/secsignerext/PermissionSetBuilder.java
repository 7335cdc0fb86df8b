/*
 * Collects a reader's requirements through chained setters that each return the builder, then
 * passes them to the PermissionSet constructor, which copies the permissions into its own
 * unmodifiable set.
 */
package welroren.secsignerext;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Builds a {@link PermissionSet}; by default a reader needs nothing.
 */
public class PermissionSetBuilder {
    private boolean authenticated;
    private boolean admin;
    private final Set<Permission> permissions = EnumSet.noneOf(Permission.class);

    public PermissionSetBuilder setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
        return this;
    }

    public PermissionSetBuilder setAdmin(boolean admin) {
        this.admin = admin;
        return this;
    }

    /**
     * Adds to any permissions given before instead of replacing them; a permission given twice
     * counts once, since the set is an EnumSet.
     */
    public PermissionSetBuilder withPermissions(Permission... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    public PermissionSet build() {
        return new PermissionSet(authenticated, admin, permissions);
    }
}
