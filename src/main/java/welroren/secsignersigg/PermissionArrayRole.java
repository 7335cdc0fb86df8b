package welroren.secsignersigg;

/**
 * <p>A {@link PermissionRole} whose permissions may be built from an array, typically the
 * {@link #basePermissions} every such role shares followed by its own.
 */
public abstract class PermissionArrayRole extends PermissionRole {

	/**
	 * The permissions a dashboard user needs to see his own org and the user list at all.
	 */
	protected static final String[] basePermissions = {
		"welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration",
		"welroren.secsignid.rest.v1.SecSignId.getUserList",
		"welroren.secsignid.rest.v1.SecSignId.getUserDetails"
	};

	/**
	 * The permissions are passed on as given; basePermissions are not added here, so a role lists
	 * them itself.
	 */
	protected PermissionArrayRole(final String name, final String nameTextId, final String descriptionTextId, final String... permissions) {
		super(name, nameTextId, descriptionTextId, permissions);
	}
}
