/*
 * Assembles the user-administrator permission list once, when the class is initialized, by
 * appending a fixed set of permission strings after the inherited basePermissions. The appended
 * strings cover User, SecSignId, UserGroup and signature-image operations. The combined array then
 * goes to PermissionArrayRole together with a name and two numeric string codes. The class
 * supplies only data, and all role behaviour is inherited.
 */
package welroren.secsignersigg;

import java.util.Arrays;
import java.util.stream.Stream;

public class UserAdminRole extends PermissionArrayRole {
	
	/**
	 * Stream.concat keeps order, so the array holds every basePermissions entry first and then the
	 * 39 strings listed here. For example, a base of 3 entries yields a 42-element array.
	 * Concatenation does not remove duplicates, so a string present in both parts appears twice.
	 * The field is static: it is computed once and the same array is used by every instance.
	 * basePermissions is read during this class's static initialization, and a null value there
	 * would make Arrays.stream throw, so the class would fail to initialize. The trailing comma
	 * after the last literal is legal and adds no element.
	 */
	private static final String[] permissions =
		Stream.concat(Arrays.stream(UserAdminRole.basePermissions),
			Arrays.stream(new String[] {
				"welroren.secsignid.rest.v1.User.getUserList",
				"welroren.secsignid.rest.v1.User.getUserDetails",
				"welroren.secsignid.rest.v1.User.updateUserStatus",
				"welroren.secsignid.rest.v1.User.updateUserRole",
				"welroren.secsignid.rest.v1.User.deleteUser",
				"welroren.secsignid.rest.v1.UserGroup.getGroupList",
				"welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus",
				"welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
				"welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
				"welroren.secsignid.rest.v1.SecSignId.updateUserRole",
				"welroren.secsignid.rest.v1.SecSignId.updateUserStatus",
				"welroren.secsignid.rest.v1.SecSignId.updateUserPersonData",
				"welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData",
				"welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber",
				"welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID",
				"welroren.secsignid.rest.v1.SecSignId.updateUserPassword",
				"welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified",
				"welroren.secsignid.rest.v1.SecSignId.updateLoginType",
				"welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData",
				"welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd",
				"welroren.secsignid.rest.v1.SecSignId.enableRestoration",
				"welroren.secsignid.rest.v1.SecSignId.updateMobileDevices",
				"welroren.secsignid.rest.v1.SecSignId.updateExtLoginName",
				"welroren.secsignid.rest.v1.SecSignId.updateExtGUID",
				"welroren.secsignid.rest.v1.SecSignId.updateExtPersonId",
				"welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId",
				"welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth",
				"welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber",
				"welroren.secsignid.rest.v1.SecSignId.updateExtData",
				"welroren.secsignid.rest.v1.SecSignId.updateTotpSecret",
				"welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers" ,
				// signature images
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage",
				"welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
				"welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
			})
		).toArray(String[]::new);

	/**
	 * Each new instance hands the superclass the same static array reference rather than building
	 * a fresh one. The array fills the constructor's final parameter after the name and the two
	 * codes.
	 */
	public UserAdminRole() {
		super("UserAdmin", "50012561", "50012562", permissions);
	}
}
