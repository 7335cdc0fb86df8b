/*
 * Defines a role from eight permission strings covering listing users and their signature images,
 * plus reading, updating and deleting user and fixed signature annotation images. Unlike
 * UserAdminRole, it passes the strings directly as varargs and adds nothing from basePermissions.
 */
package welroren.secsignersigg;

public class UserSignatureImageEditorRole extends PermissionArrayRole {
	public UserSignatureImageEditorRole() {
		super("User Signature Image Editor", "70004782", "70004521",
				"welroren.secsignid.rest.v1.SecSignId.getUserList",
				"welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages",
				// signature images
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getSignatureAnnotImageDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage",
				"welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage");
	}
}
