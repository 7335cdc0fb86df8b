/*
 * Decides which user groups a caller may see in an org, and reads and writes the per-org
 * inheritance configs and actions, all through the one injected connection. Group checks compare
 * the group's org with the given org and, inside a tenant, hide reserved group names from callers
 * the injected session does not count as privileged. copyInheritingConfigs copies a top-level
 * org's config and action rows onto one of its tenants. getInheritedConfig reads an org's own
 * rows, or else its parent's, merged with what OrgConfigInheritance returns for the org.
 * updateTenantConfig writes a tenant's rows and then invalidates its caches.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.bo.Org;
import welroren.bo.OrgInheritAction;
import welroren.bo.OrgInheritConfig;
import welroren.user.bo.Group;
import welroren.user.bo.UserGroup;

@Service(module = Module.IDSERVER, scope = Scope.REQUEST)
public class TenantConfigManager {

    @Inject
    private UserGroupService groupService;

    @Inject
    private Connection connection;

    @Inject
    private ApplicationSession visibilityChecker;

    /**
     * Invalidates, in the shared CacheFactory instance, each key that OrgAccess.getCacheKeys
     * returns for the org; it is static, so it uses no injected state.
     */
    public static void clearCache(@NotNull final Long orgId) {
        var cacheNames = OrgAccess.getCacheKeys(orgId);
        cacheNames.forEach(CacheFactory.getInstance()::invalidate);
    }

    /**
     * Rules, in order: a null orgId throws even when the group is null; a null group is not
     * visible; a group of another org throws IllegalArgumentException; a group in a tenant org is
     * hidden only when the caller is unprivileged and its name is reserved; in any other org every
     * group is visible. Example: a reserved group of tenant 11, checked by an unprivileged caller
     * with orgId 11, gives false; the same call with orgId 12 throws.
     */
    private final boolean isGroupVisible(final Group group, @NotNull final Long orgId) {
        Objects.requireNonNull(orgId, "Cannot check if usergroup is visible in tenant. OrgId is null.");
        if(group == null) {
            return false;
        }

        if(!Objects.equals(orgId, group.getOrgId())) {
            throw new IllegalArgumentException("The usergroup belongs to a different org.");
        }

        // The privilege check runs only for groups of tenant orgs, so groups of non-tenant orgs
        // never cause a session query.
        if(OrgHierarchy.isTenant(group.getOrgId(), connection)) {
            boolean isPrivileged = visibilityChecker.isPrivileged(groupService, connection);
            if(!isPrivileged) {
                // In a tenant, unprivileged callers do not see reserved groups
                var isReserved = OrgAccess.isReservedGroup(group.getName());
                if(isReserved) {
                    return false;
                }
                return true;
            }

            return true;
        }

        return true;
    }

    /**
     * Returns the group itself when it is visible, and null when it is hidden or null; a group
     * from another org throws instead of returning null.
     */
    @Nullable
    public <G extends Group> G getVisibleGroup(final G group, @NotNull final Long orgId) {
        if(isGroupVisible(group, orgId)) {
            return group;
        }
        else {
            return null;
        }
    }

    /**
     * An empty list comes back as the same instance without any check, so a null orgId goes
     * unnoticed here. A non-empty list yields a new list in the original order, without null or
     * hidden elements, and one group from another org aborts the whole call with
     * IllegalArgumentException.
     */
    @NotNull
    public <G extends Group> List<G> filterVisibleGroups(@NotNull final List<G> usergroups, @NotNull final Long orgId) {
        if(usergroups.isEmpty()) {
            return usergroups;
        }
        return usergroups.stream().filter(usergroup -> isGroupVisible(usergroup, orgId)).collect(Collectors.toList());
    }

    /**
     * Unlike filterVisibleGroups, drops every group with a reserved name regardless of tenant
     * status or caller privilege, and does not check that the groups belong to orgId, which only
     * has to be non-null. Elements must be non-null because each one's name is read.
     */
    @NotNull
    public <G extends Group> List<G> filterHiddenGroups(@NotNull final List<G> usergroups, @NotNull final Long orgId) {
        Objects.requireNonNull(orgId, "Cannot filter invisible usergroups. OrgId is null.");
        if(usergroups.isEmpty()) {
            return usergroups;
        }

        return usergroups.stream().filter(usergroup -> !OrgAccess.isReservedGroup(usergroup.getName()))
                .collect(Collectors.toList());
    }


    /**
     * Asks the group directory that GroupDirectoryFactory builds for this session and org for the
     * user's group ids over the injected connection; nothing here catches ConfigException.
     */
    public List<Long> getGenericGroupIds(@NotNull final Long userId, @NotNull final Long orgId) throws ConfigException {
        Objects.requireNonNull(userId, "Cannot get list of generic usergroup ids for user. Userid is null.");
        Objects.requireNonNull(orgId, "Cannot get list of generic usergroup ids for user. OrgId is null.");

        var groupIds = GroupDirectoryFactory
                .create(visibilityChecker, orgId)
                .getGroupDirectory().getGroupIds(userId, connection, false);

        return groupIds;
    }


    /**
     * Preconditions, each failing with PortalException: orgId names an org without a parent,
     * tenantId names an org with a parent, and that parent is orgId. Example: org 10 and tenant 11
     * whose parent is 10 pass; tenant 12 whose parent is 13 fails. Null ids are rejected with
     * NullPointerException before anything is loaded.
     */
    public void copyInheritingConfigs (@NotNull final Long orgId,
                                       @NotNull final Long tenantId)
            throws SQLException, ConfigException, PortalException {
        Objects.requireNonNull(orgId, "Cannot copy config for inheriting configs. OrgId is null.");
        Objects.requireNonNull(tenantId, "Cannot copy config for inheriting configs. TenantId is null.");

        var org = OrgConfigInheritance.loadOrg(orgId, connection);
        if(org.getParentId() != null) {
            throw new PortalException("Cannot copy the configs from the org to the tenant. The org is a tenant itself.");
        }

        var tenant = OrgConfigInheritance.loadTenant(tenantId, connection);
        if(tenant.getParentId() == null) {
            throw new PortalException("Cannot copy the configs from the org to the tenant. The tenant is not a tenant.");
        }

        var isTenantOfOrg = Objects.equals(tenant.getParentId(), org.getId());
        if(!isTenantOfOrg) {
            throw new PortalException("Cannot copy the configs from the org to the tenant. The tenant '" + tenant.getId() + "' is not a tenant of the org '" + org.getId() + "'.");
        }

        var inheritConfigRepo = DaoFactory.getDao(InheritConfigRepository.class);
        var inheritConfigs = inheritConfigRepo.findByOrgId(orgId, connection);
        // Each loaded config is re-pointed at the tenant in memory and inserted as a new row,
        // leaving the org's own rows as they are. A QueryException is rethrown as ConfigException
        // and ends the copy, and rows inserted before it are not removed by this method.
        for(var inheritConfig: inheritConfigs) {
            inheritConfig.setOrgId(tenantId);

            try {
                inheritConfigRepo.insert(inheritConfig, connection);
            } catch (QueryException e) {
                throw new ConfigException(e.getMessage(), e);
            }

        }

        var inheritActionRepo = DaoFactory.getDao(InheritActionRepository.class);
        var inheritActions = inheritActionRepo.findByOrgId(orgId, connection);
        // Actions take the same copy-and-insert path as configs, and only after every config has
        // been inserted.
        for(var inheritAction: inheritActions) {
            inheritAction.setOrgId(tenantId);

            try {
                inheritActionRepo.insert(inheritAction, connection);
            } catch (QueryException e) {
                throw new ConfigException(e.getMessage(), e);
            }
        }
    }


    /**
     * Builds the transfer object from the org's id, its parent id and the two collected sets, all
     * taken from the same loaded org.
     */
    public OrgInheritanceTO getInheritedConfig(@NotNull final Long orgId) throws SQLException, ConfigException {
        var org = OrgConfigInheritance.loadOrg(orgId, connection);
        var inheritConfigs = collectInheritConfigs(org);
        var inheritActions = collectInheritActions(org);
        var to = OrgInheritanceTO.create(org.getId(), org.getParentId(), inheritConfigs, inheritActions);
        return to;
    }

    /**
     * Source order: the org's own rows win if there are any; otherwise the parent's rows are used,
     * relabelled with this org's id. In both cases they are merged with what
     * OrgConfigInheritance.getConfigsForOrg gives for the org. If neither the org nor its parent
     * has rows, that second set is returned alone. Example: tenant 11 has no rows and parent 10
     * has three, so those three are relabelled 11 and merged.
     */
    @NotNull
    private final Set<OrgInheritConfig> collectInheritConfigs(@NotNull final Org org)
            throws SQLException, ConfigException {
        var orgInheritConfigs = OrgConfigInheritance.getConfigsForOrg(org.getId());

        var configs = loadInheritConfigs(org.getId());
        if(!configs.isEmpty()) {
            configs = CollectionUtils.merge(configs, orgInheritConfigs);
            return configs;
        }

        if(org.getParentId() != null) {
            configs = loadInheritConfigs(org.getParentId());
        }

        if(!configs.isEmpty()) {
            // The relabelling changes only the loaded objects, not stored rows, so the result
            // reads as belonging to this org.
            configs.forEach(config -> config.setOrgId(org.getId()));
            configs = CollectionUtils.merge(configs, orgInheritConfigs);
            return configs;
        }
        else {
            return orgInheritConfigs;
        }
    }

    /**
     * Same source order as collectInheritConfigs, applied to actions.
     */
    @NotNull
    private final Set<OrgInheritAction> collectInheritActions(
            @NotNull final Org org)
            throws SQLException, ConfigException {
        var orgInheritActions = OrgConfigInheritance.getActionsForOrg(org.getId());

        var actions = loadInheritActions(org.getId());
        if(!actions.isEmpty()) {
            actions = CollectionUtils.merge(actions, orgInheritActions);
            return actions;
        }

        if(org.getParentId() != null) {
            actions = loadInheritActions(org.getParentId());
            // Relabelling runs here, before the emptiness check, which does no harm because
            // forEach does nothing on an empty set; with no parent, the org's empty set falls
            // through to the OrgConfigInheritance actions.
            actions.forEach(action -> action.setOrgId(org.getId()));
        }

        if(!actions.isEmpty()) {
            actions = CollectionUtils.merge(actions, orgInheritActions);
            return actions;
        }
        else {
            return orgInheritActions;
        }
    }


    /**
     * Configs are upserted by name, so configs missing from configTO keep their rows. Actions are
     * replaced outright: every action row of the tenant is deleted and rebuilt from actionTO, so
     * an empty actionTO leaves none. Caches are cleared only after all writes succeed; an
     * exception earlier skips the invalidation.
     */
    public void updateTenantConfig(@NotNull final Long tenantId,
                                   @NotNull final List<InheritedConfigTO> configTO,
                                   @NotNull final List<InheritedActionTO> actionTO)
            throws SQLException, ConfigException {
        Objects.requireNonNull(tenantId, "Cannot update tenant config. TenantId is null.");

        var inheritConfigRepo = DaoFactory.getDao(InheritConfigRepository.class);
        for(var configInfo: configTO) {
            var nosqlConfig = inheritConfigRepo.findConfig(tenantId, configInfo.getConfigName(), connection);

            if (nosqlConfig != null) {
                inheritConfigRepo.updateConfig(tenantId,
                        configInfo.getConfigName(),
                        configInfo.getInheritanceType(),
                        configInfo.getVisible(),
                        configInfo.getEditable(),
                        connection);
            }
            else {
                inheritConfigRepo.createConfig(tenantId,
                        configInfo.getConfigName(),
                        configInfo.getInheritanceType(),
                        configInfo.getVisible(),
                        configInfo.getEditable(),
                        connection);
            }
        }


        var inheritActionRepo = DaoFactory.getDao(InheritActionRepository.class);
        // Without this delete, each call would add the listed actions on top of the ones already
        // stored.
        inheritActionRepo.deleteByOrgId(tenantId, connection);

        for(var actionInfo: actionTO) {
            inheritActionRepo.createAction(tenantId, actionInfo.getActionName(), actionInfo.getEnabled(), connection);
        }


        // Invalidates both the OrgAccess keys for the tenant and the tenant id itself as a key,
        // after the writes, so later reads load the new rows.
        clearCache(tenantId);
        CacheFactory.getInstance().invalidate(tenantId);
    }

    /**
     * The groups of the list that belong to an org above the org (its parent, the parent's parent
     * and so on), in the order of the list.
     */
    @NotNull
    public List<UserGroup> findParentOrgGroups(@NotNull final List<UserGroup> usergroups, @NotNull final Long orgId) {
        // Collects the ancestor ids by walking getParent until it returns null; Set.add returns
        // false on a repeated id, which stops the walk if the parent chain loops back. Example:
        // org 30 with parent 20 and grandparent 10 gives {20, 10}, so groups of orgs 20 and 10
        // stay and groups of org 30 itself are dropped.
        Objects.requireNonNull(orgId, "Cannot find the parent org groups. OrgId is null.");
        Set<Long> parentOrgIds = new java.util.HashSet<>();
        Long parent = OrgHierarchy.getParent(orgId, connection);
        while (parent != null && parentOrgIds.add(parent)) {
            parent = OrgHierarchy.getParent(parent, connection);
        }
        return usergroups.stream().filter(g -> parentOrgIds.contains(g.getOrgId())).collect(Collectors.toList());
    }

    /**
     * Copies the repository rows into a LinkedHashSet, keeping their order and dropping any
     * element equal to an earlier one.
     */
    private final Set<OrgInheritConfig> loadInheritConfigs(@NotNull final Long orgId)
            throws SQLException {
        var inheritConfigRepo = DaoFactory.getDao(InheritConfigRepository.class);
        var inheritConfigs = inheritConfigRepo.findByOrgId(orgId, connection);
        return new java.util.LinkedHashSet<>(inheritConfigs);
    }


    /**
     * Same as loadInheritConfigs, for action rows.
     */
    private final Set<OrgInheritAction> loadInheritActions(@NotNull final Long orgId)
            throws SQLException, ConfigException {
        var inheritActionRepo = DaoFactory.getDao(InheritActionRepository.class);
        var inheritActions = inheritActionRepo.findByOrgId(orgId, connection);
        return new java.util.LinkedHashSet<>(inheritActions);
    }


}
