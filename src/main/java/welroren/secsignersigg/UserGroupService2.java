/*
 * Answers user group questions for login on the injected connection. It finds a group by id
 * through a cache from CacheFactory, collects the set of group ids from a user's roles, and checks
 * whether a user is a member of a named group, which the group directory decides.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.UserGroupIpRange;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserGroupService2 implements UserLoginService {
    @Inject
    private Connection connection;
    
    @Override
    public UserGroup findUserGroup(@NotNull Long userGroupId, @NotNull Long orgId) throws SQLException, ConfigException {
        Objects.requireNonNull(userGroupId, "Cannot get usergroup by id. User group id is null.");
        Objects.requireNonNull(orgId, "Cannot get usergroup by id. OrgId is null.");
        // The cache is keyed by group id and orgId together, so each org gets its own entry.
        CacheMap cache = CacheFactory.getInstance().getCache(this.getClass(), String.class, UserGroup.class);
        // For example, group 5 in org 9 uses the key "5:9". Only a miss runs the DAO lookup.
        return (UserGroup) cache.getOrCompute(userGroupId + ":" + orgId, () -> {
            try {
                return DaoFactory.getDao(UserGroupDao2.class).findGroup(userGroupId, orgId, connection);
            } catch (SQLException | ConfigException e) {
                // The loader wraps SQL and config failures in RuntimeException, so on a miss they
                // reach the caller in that form rather than as the declared exceptions.
                throw new RuntimeException("Cannot get user group by id: " + e.getMessage(), e);
            }
        });
    }
    
    @NotNull
    @Override
    public Set<Long> findUserGroupIds(@NotNull Long userIdId, @NotNull Long orgId) throws SQLException {
        // The set holds the group id of each role; duplicates collapse, and no
        // roles gives an empty set.
        return DaoFactory.getDao(UserRoleRepository.class).findUserRoles(userIdId, orgId, connection).stream()
                .map(ur -> ur.getUserGroupId())
                .collect(Collectors.toSet());
    }
    
    @Override
    public boolean checkLogin(@NotNull Long userIdId, @NotNull String userGroupName, @NotNull Long orgId, @Nullable ApplicationSession session, @Nullable InetAddress remoteAddr) throws SQLException, ConfigException {
        Objects.requireNonNull(userIdId, "Cannot check if user is member of a usergroup. UserId is null.");
        Objects.requireNonNull(userGroupName, "Cannot check if user is member of a usergroup. User group name is null.");
        Objects.requireNonNull(orgId, "Cannot check if user is member of a usergroup. OrgId is null.");
        UserGroup ug = DaoFactory.getDao(UserGroupDao2.class).findByName(userGroupName, orgId, connection);
        // An unknown group name in the org is not an error: the user is reported as not a member.
        if (ug == null) {
            Log.info("No default user group with name " + userGroupName + " found.");
            // group does not exist in this organisation
            return false;
        } else {
            UserGroupIpRange example = new UserGroupIpRange();
            // The example has no fields set, and its full result is handed to the membership check
            // together with the remote address.
            List<UserGroupIpRange> ipRanges = DaoFactory.getDao(UserGroupIpRangeRepository.class).find(example, connection);
            // The session and the remote address may be null; both are passed on unchanged.
            return GroupDirectoryFactory.create(session, orgId).getGroupDirectory().isMember(userIdId, ug, remoteAddr, ipRanges, connection, false);
        }
    }
}
