package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserGroup;

/**
 * Interface for the user login service.
 */
public interface UserLoginService {

    /**
     * Gets the user group of a user.
     *
     * @param orgId the organization id.
     * @param userId the user id.
     * @return the user group of the user found.
     *
     * @throws SQLException if a SQL error occurs.
     * @throws ConfigException if an error occurs.
     */
    UserGroup findUserGroup(@NotNull Long orgId, @NotNull Long userId) throws SQLException, ConfigException;

    /**
     * Gets the user group ids of a user.
     *
     * @param orgId the organization id.
     * @param userId the user id.
     * @return a set of user group ids which the given user is assigned to.
     *
     * @throws SQLException if a SQL error occurs.
     */
    @NotNull
    Set<Long> findUserGroupIds(@NotNull Long orgId, @NotNull Long userId) throws SQLException;

    /**
     * Checks if a login request is valid.
     *
     * @param orgId the organization id.
     * @param orgAlias org alias of the to be logged in org.
     * @param userId the user id.
     * @param newlyCreatedUserSession the user session, may be {@code null}.
     * @param certUpdateIpAddress an IP address, may be {@code null}.
     * @return the result of the check.
     *
     * @throws SQLException if a SQL error occurs.
     * @throws ConfigException if an error occurs.
     */
    boolean checkLogin(@NotNull Long orgId, @NotNull String orgAlias, @NotNull Long userId,
                              @Nullable ApplicationSession newlyCreatedUserSession, @Nullable InetAddress certUpdateIpAddress)
            throws SQLException, ConfigException;
}
