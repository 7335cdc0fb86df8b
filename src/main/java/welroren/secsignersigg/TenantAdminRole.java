/*
 * Builds the tenant-administrator role by passing PermissionRole a display name, two numeric
 * string codes and a fixed list of permission strings. The permission strings are dotted names,
 * mostly of the form package.Class.method. Data only flows one way, from this constructor into the
 * superclass, and the class adds no fields. The comment headings inside the list group the strings
 * by area, such as user administration, sign-up, signature portal workflows and templates, uploads
 * and verification. The headings change nothing that is passed.
 */
package welroren.secsignersigg;

/**
 * Only a constructor is defined, so every check made on a TenantAdminRole is inherited from
 * PermissionRole. Changing what a tenant administrator may do means editing the string literals
 * below, not overriding methods here.
 */
public class TenantAdminRole extends PermissionRole {
	
	/**
	 * The constructor takes no arguments, so it can be called without configuration. Each instance
	 * is built from the same literal name, codes and permission list.
	 */
	public TenantAdminRole() {
		// After the name and the two codes, every remaining argument joins the permission list in
		// the order written. Several strings appear under more than one heading.
		// SPWorkflow.startWorkflow and editWorkflow appear twice, each of the five SPSearch
		// entries three times, the five UploadDocument entries twice, and
		// SPTemplate.getWorkflowTemplateList and getWorkflowTemplateDetails twice. Deleting one
		// copy still passes the string through its other copies, so every copy must go to withdraw
		// it. The version segment is part of each string, so rest.v1, rest.v2 and
		// rest.signatureportal.v1 entries are distinct even when the class part matches. A few
		// entries, such as LocalSignature.Simple.Signature, both RemoteSignature entries and
		// Signature.Verification, do not follow the Class.method shape of the rest. Any edit must
		// keep their spelling exactly.
		super("Tenant Administrator", "69002004", "69002005",
				// User administration
				"welroren.secsignid.rest.v1.SecSignId.getUserList",
				"welroren.secsignid.rest.v1.SecSignId.deleteSecSignId",
				"welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups",
				"welroren.secsignid.rest.v1.SecSignId.getUserDetails",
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
				// User group administration
				"welroren.secsignid.rest.v1.UserGroup.getGroupList",
				"welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails",
				// Statistics
				"welroren.secsignid.rest.v2.UserContingentHistory.getUserContingentHistory",
				// SignUp administration
				"welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration",
				"welroren.secsignid.rest.v1.SignUp.getSignUpInviteList",
				"welroren.secsignid.rest.v1.SignUp.getSignUpRequestList",
				"welroren.secsignid.rest.v1.SignUp.sendSignUpInvite",
				"welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration",
				"welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration",
				// SoftSignUnit and TrustCenter administration
				"welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList",
				"welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",
				"welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",
				"welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit",
				"welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit",
				"welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit",
				"welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
				"welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails",
				"welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter",
				// User profile configuration
				"welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration",
				"welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration",
				// User configuration
				"welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration",
				"welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration",
				// SMS provider configuration
				"welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings",
				"welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings",
				// Remote signature provider
				"welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration",
				"welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration",
				"welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
				"welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails",
				"welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
				"welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
				"welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider",
				// Signature annotations
				"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList",
				"welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails",
				"welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation",
				"welroren.secsignid.rest.v1.SignatureAnnotation.deleteSignatureAnnotation",
				// Workflow Presets
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset",
				// Signature Portal Configuration
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration",
				"welroren.secsignid.rest.v1.ContactDirConfig.getConfig",
				"welroren.secsignid.rest.v1.ContactDirConfig.updateConfig",
				// Signature types
				"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature",
				"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature",
				"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList",
				"welroren.secsignid.rest.signatureportal.v1.SPPortfolio.getPortfolioList",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowStep.getPortfolioWorkflowStepList",
				// SPSearch
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
				// SP Template
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.editWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
				// SP Workflow
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getWorkflowDetails",
				// SP Workflow Configuration
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.updateWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflow.deleteWorkflow",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.getWorkflowPortfolioDocumentVerificationDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.createWorkflowPortfolioDocument",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.updateWorkflowPortfolioDocument",
				"welroren.secsignid.rest.signatureportal.v1.SPWorkflowDocument.deleteWorkflowPortfolioDocument",
				// Upload Documents
				"welroren.secsignid.rest.v1.UploadDocument.getUploadDocuments",
				"welroren.secsignid.rest.v1.UploadDocument.getUploadDocumentDetails",
				"welroren.secsignid.rest.v1.UploadDocument.createUploadDocument",
				"welroren.secsignid.rest.v1.UploadDocument.deleteUploadDocument",
				"welroren.secsignid.rest.v1.UploadDocument.updateUploadDocument",
				// User Profile
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
				"welroren.secsignid.rest.signatureportal.v1.SPUserProfile.getUserProfile",
				// SP Template
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.getTemplateDocumentDetails",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.createTemplateDocument",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.updateTemplateDocument",
				"welroren.secsignid.rest.signatureportal.v1.SPTemplateDocument.deleteTemplateDocument",
				// Upload Documents
				"welroren.secsignid.rest.v1.UploadDocument.getUploadDocuments",
				"welroren.secsignid.rest.v1.UploadDocument.getUploadDocumentDetails",
				"welroren.secsignid.rest.v1.UploadDocument.createUploadDocument",
				"welroren.secsignid.rest.v1.UploadDocument.deleteUploadDocument",
				"welroren.secsignid.rest.v1.UploadDocument.updateUploadDocument",
				// User Profile
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUserProfile",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserProfile",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchUsergroups",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUsergroups",
				"welroren.secsignid.rest.signatureportal.v1.SPSearch.searchExternalUserEmailAddress",
				// Document Verification
				"welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
	}
}
