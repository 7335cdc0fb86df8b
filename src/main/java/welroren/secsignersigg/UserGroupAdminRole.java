/*
 * Defines a user-group administration role from nine UserGroup permission strings, and overrides
 * accepts so that it returns false for any request context.
 */
package welroren.secsignersigg;

public class UserGroupAdminRole extends PermissionRole {
	
	public UserGroupAdminRole() {
		super("UserGroupAdmin", "50012561", "50012562",
				"welroren.secsignid.rest.v1.UserGroup.getGroupList",
				"welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
				"welroren.secsignid.rest.v1.UserGroup.createUserGroup",
				"welroren.secsignid.rest.v1.UserGroup.deleteUserGroup",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses",
				"welroren.secsignid.rest.v1.UserGroup.updateIpRanges",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers");
	}
	
	/**
	 * The context argument is never read. Each call returns false regardless of the permissions
	 * passed to the constructor.
	 */
	@Override
	protected boolean accepts(RequestContext context) {
		return false;
	}
}
