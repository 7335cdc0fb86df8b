package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Contract for replacing a user's group memberships within one org.
 */
public interface GroupMembershipManager {
    /**
     * Sets the group memberships of the user to the given groups.
     * @param groupNames - full group names to which to add the user
     * @param external - if true, the groups the user is already a member of are kept
     */
    void updateMembership(@NotNull Long userIdId, @NotNull List<String> groupNames, boolean external, @NotNull Long orgId, @NotNull DbContext context)
            throws PortalException, SQLException, ConfigException;
}
