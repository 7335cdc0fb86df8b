package welroren.secsignerext;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Who may read a notification: whether the reader must be logged on, whether he must be an
 * administrator, and the permissions he must all hold.
 */
public class PermissionSet {
    private final boolean authenticated;
    private final boolean admin;
    private final Set<Permission> permissions;

    PermissionSet(boolean authenticated, boolean admin, Set<Permission> permissions) {
        this.authenticated = authenticated;
        this.admin = admin;
        // EnumSet.copyOf rejects an empty collection that is not an EnumSet, hence noneOf for the
        // empty case. The copy keeps later changes to the caller's set out of this one.
        this.permissions = Collections.unmodifiableSet(permissions.isEmpty() ? EnumSet.noneOf(Permission.class) : EnumSet.copyOf(permissions));
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isAdmin() {
        return admin;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    /**
     * Whether a reader with these properties may read the notification.
     */
    public boolean allows(boolean readerAuthenticated, boolean readerAdmin, Set<Permission> granted) {
        // An empty required set is always satisfied. Granted must still be non-null, as
        // containsAll is always called on it.
        return (!authenticated || readerAuthenticated) && (!admin || readerAdmin) && granted.containsAll(permissions);
    }
}
