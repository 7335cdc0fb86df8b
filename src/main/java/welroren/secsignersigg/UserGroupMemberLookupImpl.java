package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserRole;

/**
 * Implementation of the {@link UserGroupMemberLookup} interface.
 */
@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class UserGroupMemberLookupImpl implements UserGroupMemberLookup {

    @Inject
    private Connection connection;

    @Inject
    private ApplicationSession orgContext;

    /**
     * Returns a set of IDs of users that are assigned to the group with the given name.
     *
     * @param groupName the name of the group.
     * @return the ID of users that are assigned to the group.
     * @throws ConfigException if an error occurs to fetch database objects.
     * @throws SQLException if an error occurs to fetch database objects.
     * @throws PortalException if the group with the given name cannot be found.
     */
    @Override
    @NotNull
    public Set<Long> findGroupMemberIds(String groupName) throws ConfigException, SQLException, PortalException {
        // The group is looked up by name within the org of the current session, so equal names in
        // other orgs are not matched.
        Long groupId = DaoFactory.getDao(ExtUserGroupDao.class)
                .findByName(groupName, orgContext.getOrgId(), connection)
                .getId();

        // A missing ID is reported as HTTP 404 through PortalException.
        if (groupId == null) {
            throw new PortalException("No Group with the name " + groupName + " has been found", HttpURLConnection.HTTP_NOT_FOUND);
        }

        // Collects the IDs of the mappings that link internal user groups to this external group.
        List<Long> userGroupIds = DaoFactory.getDao(UsrGrpExtGrpMapDao.class)
                .getMappedLocalUserGroups(groupId, orgContext.getOrgId(), connection).stream()
                .map(BaseConfig::getId)
                .collect(Collectors.toList());

        UserRole roleCriterion = new UserRole();
        try {
            // Restricts the role query to roles whose userGroupId is in the collected list.
            roleCriterion.addCondition("userGroupId", BaseConfig.IN, userGroupIds);
        } catch (QueryException e) {
            // The QueryException is wrapped so the method only throws its declared exception
            // types.
            throw new ConfigException("Cannot set pattern condition for userGroupId in table UserGroup: " + e.getMessage(), e);
        }

        // Returns a set, so a user with several matching roles appears only once.
        return DaoFactory.getDao(UserRoleRepository.class).find(roleCriterion, connection).stream()
                .map(UserRole::getUserIdId)
                .collect(Collectors.toSet());

    }
}
