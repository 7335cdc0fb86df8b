package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import welroren.user.bo.UserGroup;

/**
 * <p>A role of the admin dashboard: a named set of REST method permissions
 * ("welroren.secsignid.rest.&lt;v&gt;.&lt;Resource&gt;.&lt;method&gt;"). A user holds a role when he is a
 * member of the user group of his org that has the role's name; he may then call every method
 * the role lists, as long as the role accepts the request context.
 *
 * <p>The roles of the server are the subclasses listed in {@link #getRoles()}; each org gets a
 * user group per role when it is created ({@link #createDefaults(Long, RequestContext, Connection)}).
 */
public abstract class PermissionRole {

	/** The name of the user group whose members may call every REST method. */
	public static final String SYSADMIN_GROUP = "SysAdmin";

	/**
	 * Built once, on first use; getRoles is synchronized so that threads share one list.
	 */
	private static List<PermissionRole> roles;

	private final String name;
	private final String nameTextId;
	private final String descriptionTextId;
	private final Set<String> permissions;

	/**
	 * @param name               the role's name, which is also the name of its user group
	 * @param nameTextId         the text id of the role's display name
	 * @param descriptionTextId  the text id of the role's description
	 * @param permissions        the REST method names the role grants
	 */
	protected PermissionRole(final String name, final String nameTextId, final String descriptionTextId, final String... permissions) {
		this.name = name;
		this.nameTextId = nameTextId;
		this.descriptionTextId = descriptionTextId;
		// Duplicates collapse while the order is kept; the set cannot be changed through
		// getPermissions.
		this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(permissions)));
	}

	public String getName() {
		return name;
	}

	public String getNameTextId() {
		return nameTextId;
	}

	public String getDescriptionTextId() {
		return descriptionTextId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	/**
	 * Whether the role grants the method permission.
	 */
	public boolean grants(final String permission) {
		return permissions.contains(permission);
	}

	/**
	 * Whether the role applies in the request context at all. Every role does unless it says
	 * otherwise.
	 */
	protected boolean accepts(final RequestContext context) {
		return true;
	}

	/**
	 * The roles of the server.
	 */
	public static synchronized List<PermissionRole> getRoles() {
		if (roles == null) {
			// The order of this list is the order in which createDefaults creates the groups.
			roles = List.of(new TenantAdminRole(), new UserAdminRole(), new UserGroupAdminRole(), new UserSignatureImageEditorRole());
		}
		return roles;
	}

	/**
	 * Whether the groups (by name) grant the method permission in the context: the SysAdmin
	 * group grants every method, any other group the methods of the role of the same name.
	 */
	public static boolean isGranted(final Set<String> groupNames, final String permission, final RequestContext context) {
		for (final String group : groupNames) {
			// SysAdmin is matched ignoring case; the other group names must match a role's name
			// exactly.
			if (SYSADMIN_GROUP.equalsIgnoreCase(group)) {
				return true;
			}
		}
		for (final PermissionRole role : getRoles()) {
			// A role that does not accept the context grants nothing here. No groups, or no
			// matching role, gives false.
			if (groupNames.contains(role.getName()) && role.accepts(context) && role.grants(permission)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the user groups of the roles in a new org, leaving groups that it has already.
	 */
	public static void createDefaults(final Long orgId, final RequestContext context, final Connection connection) throws SQLException, ConfigException {
		final UserGroupDao2 groups = new UserGroupDao2(context, DbContext.current());
		for (final PermissionRole role : getRoles()) {
			// Groups the org already has, by name, are left alone, so a second call only adds the
			// missing ones.
			if (groups.findByName(role.getName(), orgId, connection) == null) {
				final UserGroup group = new UserGroup();
				group.setOrgId(orgId);
				group.setName(role.getName());
				try {
					// Groups inserted before a failure are not removed here.
					groups.insert(group, connection);
				}
				catch (final QueryException e) {
					// A failed insert becomes a ConfigException; an SQLException passes through as
					// it is.
					throw new ConfigException("Cannot create the user group '" + role.getName() + "' of org " + orgId + ": " + e.getMessage(), e);
				}
			}
		}
	}
}
