/*
 * Replaces a user's group memberships in an org with one computed set of names. The requested
 * names are deduplicated and then widened: by the user's current groups when external is true, by
 * SysAdmin when an admin edits their own groups, and by parent org groups in a tenant org. The set
 * goes to the user role repository as one update request, and the org's tenant config cache is
 * cleared only if that succeeds.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserGroup;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class GroupMembershipUpdater implements GroupMembershipManager {
    @Inject
    private RequestContext dataContext;
    
    @Inject
    private Connection connection;
    
    @Inject
    private ApplicationSession session;
    
    @Override
    public void updateMembership(@NotNull Long userIdId, @NotNull List<String> groupNames, boolean external, @NotNull Long orgId, @NotNull DbContext context) throws PortalException, SQLException, ConfigException {
        // make sure there are no duplicates in the list
        HashSet<String> groupNamesSet = new HashSet<>(groupNames);
        if (external) {
            // keep the groups the user is already a member of
            List<UserGroup> groups = DaoFactory.getDao(UserGroupDao2.class).findGroups(userIdId, false, false, connection);
            // Current groups are merged case-sensitively by name. A group with a null name, or
            // named Anonymous in any case, is left out, so the update drops it.
            for (UserGroup g : groups) {
                if (g.getName() != null && !g.getName().equalsIgnoreCase("Anonymous")) {
                    groupNamesSet.add(g.getName());
                } else {
                    Log.warn("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
                }
            }
        }
        
        // make sure the admin himself cannot quit SysAdmin group
        if (session.getUserIdId().equals(userIdId)) {
            boolean isSysAdmin = session.isSysAdmin(dataContext, connection);
            // This applies only when the session user is the user being changed and is a sysadmin.
            // For example, an admin sending [Users] for themselves ends up with [Users, SysAdmin].
            if (isSysAdmin && !groupNamesSet.contains("SysAdmin")) {
                Log.warn("The current logged in admin user cannot quit memebership of group SysAdmin itself.");
                groupNamesSet.add("SysAdmin");
            }
        }
        
        // add membership to all parent org groups
        if (OrgHierarchy.isTenant(orgId, connection)) {
            List<UserGroup> groups = DaoFactory.getDao(UserGroupDao2.class).findGroups(userIdId, false, false, connection);
            // Parent groups are derived from the user's groups as stored before this update, not
            // from the new set.
            List<UserGroup> parentGroups = ServiceLocator.getInstance().getOrgInheritanceService().findParentOrgGroups(groups, orgId);
            parentGroups.forEach(pg -> groupNamesSet.add(pg.getName()));
        }
        
        String[] groupNamesArray = (String[]) groupNamesSet.toArray(new String[0]);
        
        UserGroupUpdateRequest request = new UserGroupUpdateRequest();
        request.setUserIdId(userIdId.longValue());
        request.setGroupNames(groupNamesArray);
        request.setOrgId(orgId);
        
        UserRoleRepository userRoleRepository = DaoFactory.getDao(UserRoleRepository.class);
        ServiceResponse response;
        try {
            response = userRoleRepository.updateUserGroups(connection, request);
        } catch (ConfigException | SQLException | ValidationException2 e) {
            throw new PortalException("User groups of user cannot be updated: " + e.getMessage(), 500, e);
        }
        
        if (response.getStatusCode() != 0) {
            throw new PortalException(response.getStatusMsg(), 400);
        }
        TenantConfigManager.clearCache(orgId);
    }
}
