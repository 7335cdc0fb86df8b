package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This interface contains methods to fetch extra information about members of user groups.
 */
public interface UserGroupMemberLookup {

    /**
     * Returns a set of IDs of users that are assigned to the group with the given name.
     *
     * @param groupName the name of the group.
     * @return the ID of users that are assigned to the group.
     * @throws ConfigException if an error occurs to fetch database objects.
     * @throws SQLException if an error occurs to fetch database objects.
     * @throws PortalException if the group with the given name cannot be found.
     */
    @NotNull
    Set<Long> findGroupMemberIds(String groupName) throws ConfigException, SQLException, PortalException;
}
