/*
 * Holds an org's workflow settings in two forms: a large set of typed columns, one record per org,
 * and a transient string map of settings read by key. The typed getters apply defaults in two
 * styles: the is-named flag getters turn a null Boolean into false and several int getters turn
 * null into 0, while the get-named getters hand back the stored object, null included.
 * getColumnValues renders the columns as a lower-cased text map. The string map reaches this
 * object through setValues or by filling the map from getValues, and getString, isEnabled and
 * getIntValue read only that map, so they answer null, false or 0 until it is filled.
 * isActionAllowed and isDocTypeEnabled decide from the columns alone.
 */
package welroren.workflow.bo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.BaseDao;

/**
 * The workflow configuration of an org: its columns merged with the key/value rows of WorkflowSettings.
 */
public class WorkflowConf extends BaseConfig {

	/**
	 * Fixed serialization version id.
	 */
	private static final long serialVersionUID = 20250301001L;

	/**
	 * defAttributes returns this array as is, and getColumnValues walks it, so an entry added here
	 * is both reported to callers of defAttributes and read by reflection into the column map.
	 * Callers get the static array itself and must not alter it.
	 */
	private static final String[] attributeNames = {
			"orgId",
			"workflowId",
			"defaultLanguage",
			"externalLanguage",
			"certId",
			"pwsId",
			"saHsmType",
			"virusScanTimeout",
			"virusScanWait",
			"mailOtpRequired",
			"smsOtpRequired",
			"notifySigners",
			"notifySignersDelayed",
			"allowExternalSigners",
			"allowUserGroupSigners",
			"allowPlaceholderSigners",
			"allowSubstitutes",
			"allowDelegates",
			"closuresAllowed",
			"downloadLinkLifetime",
			"finishDocumentFlags",
			"finishSignatureFlags",
			"finishReportFlags",
			"finishProtocolFlags",
			"cancelDocumentFlags",
			"cancelSignatureFlags",
			"cancelReportFlags",
			"cancelProtocolFlags",
			"errorDocumentFlags",
			"errorSignatureFlags",
			"errorReportFlags",
			"errorProtocolFlags",
			"uniqueNames",
			"signersOrdered",
			"pdfOnly",
			"useIdProfile",
			"createTsp",
			"protocolTsp",
			"sealDocsAtEnd",
			"sealProtocolAtEnd",
			"localSignaturesAllowed",
			"remoteSignaturesAllowed",
			"sealApprovalRequired",
			"sealApprovalRestricted",
			"formsReadOnly",
			"skipAnnotationForSealedDocs",
			"defaultSigPositionEnabled",
			"displayKeywordAnnotation",
			"addressSignerEnabled",
			"groupSignerEnabled",
			"placeholderAssignmentEnforced",
			"managerMechanismEnabled",
			"observerMechanismEnabled",
			"greekEtcSetting",
			"archiveEmailAddress",
			"errorEmailAddress",
			"cancelEmailAddress",
			"finishMailAddress",
			"finishMailAddDocuments",
			"finishMailAddSignatures",
			"finishMailAddReport",
			"finishMailAddProtocol",
			"sendDownloadLink",
			"informExternalOnEdit",
			"informSignerOnEdit",
			"maxSignerReminders",
			"signerReminderDays",
			"maxInactiveReminders",
			"inactiveReminderDays",
			"showPrevNextSigner",
			"informSignersOnFinish",
			"informExternalsOnFinish",
			"informStarterOnFinish",
			"informSignersOnCancel",
			"informExternalsOnCancel",
			"informStarterOnCancel",
			"informSignersOnError",
			"informExternalsOnError",
			"informStarterOnError",
			"usernameAsEmail",
			"roleInDashboardUrl",
			"nextSignerShown",
			"maxMailAttachmentSize",
			"checkSettings",
			"defaultPdfPageNumber",
			"signingTimeOffset",
			"signatureBlockDetection",
			"autoSignatureFields",
			"startTime",
			"endTime",
			"historyRetention",
			"lockDuration",
			"reminderInterval",
			"signatureExpiry",
			"signatureExpiryReminder",
			"fixedSignatureDays",
			"fixedSignatureReminderDays",
			"workflowUiEnabled",
			"templateUiEnabled",
			"adhocWorkflowEnabled",
			"newPortalEnabled",
			"permalinkAllowed",
			"enabledDocTypes",
			"signerApprovalEnabled",
			"mobilePhoneApproval",
			"otpApproval",
			"ldapApproval",
			"tenantScopeEnabled",
			"contingentScopeEnabled",
			"addressbookScopeEnabled"
	};

	/**
	 * The sole key field (see getKeyFields); getColumnValues reports it under the key orgid.
	 */
	private Long orgId;
	private Long workflowId;
	private Integer defaultLanguage;
	private Integer externalLanguage;
	private Long certId;
	private Long pwsId;
	private Integer saHsmType;
	private Integer virusScanTimeout;
	/**
	 * This is a Long while virusScanTimeout just above is an Integer. Both are returned as stored,
	 * with no unit conversion in this class.
	 */
	private Long virusScanWait;
	private Boolean mailOtpRequired;
	private Boolean smsOtpRequired;
	private Boolean notifySigners;
	private Boolean notifySignersDelayed;
	private Boolean allowExternalSigners;
	private Boolean allowUserGroupSigners;
	private Boolean allowPlaceholderSigners;
	private Boolean allowSubstitutes;
	private Boolean allowDelegates;
	private Boolean closuresAllowed;
	/**
	 * Returned as stored; this class applies no unit or default to it.
	 */
	private Integer downloadLinkLifetime;
	/**
	 * Integer flag sets for the finish, cancel and error outcomes, one for each output kind. This
	 * class stores and returns them unchanged and never interprets them.
	 */
	private Integer finishDocumentFlags;
	private Integer finishSignatureFlags;
	private Integer finishReportFlags;
	private Integer finishProtocolFlags;
	private Integer cancelDocumentFlags;
	private Integer cancelSignatureFlags;
	private Integer cancelReportFlags;
	private Integer cancelProtocolFlags;
	private Integer errorDocumentFlags;
	private Integer errorSignatureFlags;
	private Integer errorReportFlags;
	private Integer errorProtocolFlags;
	private Boolean uniqueNames;
	private Boolean signersOrdered;
	private Boolean pdfOnly;
	private Boolean useIdProfile;
	private Boolean createTsp;
	private Boolean protocolTsp;
	private Boolean sealDocsAtEnd;
	private Boolean sealProtocolAtEnd;
	private Boolean localSignaturesAllowed;
	private Boolean remoteSignaturesAllowed;
	/**
	 * sealApprovalRequired and sealApprovalRestricted are read independently by their is-getters,
	 * and a null in either reads as false.
	 */
	private Boolean sealApprovalRequired;
	private Boolean sealApprovalRestricted;
	private Boolean formsReadOnly;
	private Boolean skipAnnotationForSealedDocs;
	private Boolean defaultSigPositionEnabled;
	private Boolean displayKeywordAnnotation;
	private Boolean addressSignerEnabled;
	private Boolean groupSignerEnabled;
	private Boolean placeholderAssignmentEnforced;
	private Boolean managerMechanismEnabled;
	private Boolean observerMechanismEnabled;
	private Boolean greekEtcSetting;
	private String archiveEmailAddress;
	private String errorEmailAddress;
	private String cancelEmailAddress;
	private String finishMailAddress;
	private Boolean finishMailAddDocuments;
	private Boolean finishMailAddSignatures;
	private Boolean finishMailAddReport;
	private Boolean finishMailAddProtocol;
	private Boolean sendDownloadLink;
	private Boolean informExternalOnEdit;
	private Boolean informSignerOnEdit;
	/**
	 * Reminder counts and day spacings are plain Integers. This class applies no defaults or
	 * bounds to them, so null and negative values pass straight through the getters.
	 */
	private Integer maxSignerReminders;
	private Integer signerReminderDays;
	private Integer maxInactiveReminders;
	private Integer inactiveReminderDays;
	private Boolean showPrevNextSigner;
	private Boolean informSignersOnFinish;
	private Boolean informExternalsOnFinish;
	private Boolean informStarterOnFinish;
	private Boolean informSignersOnCancel;
	private Boolean informExternalsOnCancel;
	private Boolean informStarterOnCancel;
	private Boolean informSignersOnError;
	private Boolean informExternalsOnError;
	private Boolean informStarterOnError;
	private Boolean usernameAsEmail;
	private Boolean roleInDashboardUrl;
	private Boolean nextSignerShown;
	/**
	 * Kept as text, and nothing here converts it to a number, so a caller that parses it must
	 * handle null and non-numeric values itself.
	 */
	private String maxMailAttachmentSize;
	private String checkSettings;
	/**
	 * Nullable in storage, but getDefaultPdfPageNumber and the other int getters further down fall
	 * back to 0. Callers of those getters therefore cannot tell an unset value from a stored 0.
	 */
	private Integer defaultPdfPageNumber;
	private Integer signingTimeOffset;
	/**
	 * Independent flags: both can be on, and neither getter consults the other.
	 */
	private Boolean signatureBlockDetection;
	private Boolean autoSignatureFields;
	private Integer startTime;
	private Integer endTime;
	private Integer historyRetention;
	private Integer lockDuration;
	private Integer reminderInterval;
	private Integer signatureExpiry;
	private Integer signatureExpiryReminder;
	private Integer fixedSignatureDays;
	private Integer fixedSignatureReminderDays;
	private Boolean workflowUiEnabled;
	private Boolean templateUiEnabled;
	private Boolean adhocWorkflowEnabled;
	private Boolean newPortalEnabled;
	/**
	 * Unlike most feature switches here, its getter returns the raw Boolean, so callers see null
	 * when it is unset.
	 */
	private Boolean permalinkAllowed;
	/**
	 * A comma-separated list of document type ids, read by isDocTypeEnabled; null or blank means
	 * no restriction.
	 */
	private String enabledDocTypes;
	private Boolean signerApprovalEnabled;
	private Boolean mobilePhoneApproval;
	private Boolean otpApproval;
	private Boolean ldapApproval;
	/** Where the signer search looks: the tenant's users, the contingent's users, the addressbooks. */
	private Boolean tenantScopeEnabled;
	private Boolean contingentScopeEnabled;
	private Boolean addressbookScopeEnabled;
	/**
	 * Settings by key, kept in insertion order by the LinkedHashMap. The field is transient, so
	 * Java serialization skips it, and deserialization does not rerun this initializer, which
	 * leaves it null afterwards. getString's null check covers that case, just as it covers
	 * setValues(null).
	 */
	private transient Map<String,String> values = new java.util.LinkedHashMap<>();

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** One row per org. */
	@Override
	public String getKeyFields() {
		return "orgId";
	}

	/**
	 * This and isVersioned both answer false unconditionally, for every instance of this type.
	 */
	@Override
	public boolean isAuditable() {
		return false;
	}

	@Override
	public boolean isVersioned() {
		return false;
	}

	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Changing orgId changes the key value (see getKeyFields) that identifies the record.
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Integer getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(Integer defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public Integer getExternalLanguage() {
		return externalLanguage;
	}

	public void setExternalLanguage(Integer externalLanguage) {
		this.externalLanguage = externalLanguage;
	}

	public Long getCertId() {
		return certId;
	}

	public void setCertId(Long certId) {
		this.certId = certId;
	}

	public Long getPwsId() {
		return pwsId;
	}

	public void setPwsId(Long pwsId) {
		this.pwsId = pwsId;
	}

	public Integer getSaHsmType() {
		return saHsmType;
	}

	public void setSaHsmType(Integer saHsmType) {
		this.saHsmType = saHsmType;
	}

	public Integer getVirusScanTimeout() {
		return virusScanTimeout;
	}

	public void setVirusScanTimeout(Integer virusScanTimeout) {
		this.virusScanTimeout = virusScanTimeout;
	}

	public Long getVirusScanWait() {
		return virusScanWait;
	}

	public void setVirusScanWait(Long virusScanWait) {
		this.virusScanWait = virusScanWait;
	}

	/**
	 * The flag getters named is... in this class return a primitive boolean through
	 * Boolean.TRUE.equals, so an unset flag reads as false; the getters named get... return the
	 * stored Boolean and may give null. For example, mailOtpRequired set to null gives false here.
	 */
	public boolean isMailOtpRequired() {
		return Boolean.TRUE.equals(mailOtpRequired);
	}

	public void setMailOtpRequired(Boolean mailOtpRequired) {
		this.mailOtpRequired = mailOtpRequired;
	}

	public boolean isSmsOtpRequired() {
		return Boolean.TRUE.equals(smsOtpRequired);
	}

	public void setSmsOtpRequired(Boolean smsOtpRequired) {
		this.smsOtpRequired = smsOtpRequired;
	}

	/**
	 * notifySigners and notifySignersDelayed are read independently. Both may be true at once, and
	 * this class does not rank them.
	 */
	public boolean isNotifySigners() {
		return Boolean.TRUE.equals(notifySigners);
	}

	public void setNotifySigners(Boolean notifySigners) {
		this.notifySigners = notifySigners;
	}

	public boolean isNotifySignersDelayed() {
		return Boolean.TRUE.equals(notifySignersDelayed);
	}

	public void setNotifySignersDelayed(Boolean notifySignersDelayed) {
		this.notifySignersDelayed = notifySignersDelayed;
	}

	/**
	 * Returns the stored Boolean, null when unset, unlike the is-getters; the allow... getters
	 * below behave the same way.
	 */
	public Boolean getAllowExternalSigners() {
		return allowExternalSigners;
	}

	public void setAllowExternalSigners(Boolean allowExternalSigners) {
		this.allowExternalSigners = allowExternalSigners;
	}

	public Boolean getAllowUserGroupSigners() {
		return allowUserGroupSigners;
	}

	public void setAllowUserGroupSigners(Boolean allowUserGroupSigners) {
		this.allowUserGroupSigners = allowUserGroupSigners;
	}

	public Boolean getAllowPlaceholderSigners() {
		return allowPlaceholderSigners;
	}

	public void setAllowPlaceholderSigners(Boolean allowPlaceholderSigners) {
		this.allowPlaceholderSigners = allowPlaceholderSigners;
	}

	public Boolean getAllowSubstitutes() {
		return allowSubstitutes;
	}

	public void setAllowSubstitutes(Boolean allowSubstitutes) {
		this.allowSubstitutes = allowSubstitutes;
	}

	public Boolean getAllowDelegates() {
		return allowDelegates;
	}

	public void setAllowDelegates(Boolean allowDelegates) {
		this.allowDelegates = allowDelegates;
	}

	public Boolean getClosuresAllowed() {
		return closuresAllowed;
	}

	public void setClosuresAllowed(Boolean closuresAllowed) {
		this.closuresAllowed = closuresAllowed;
	}

	public Integer getDownloadLinkLifetime() {
		return downloadLinkLifetime;
	}

	public void setDownloadLinkLifetime(Integer downloadLinkLifetime) {
		this.downloadLinkLifetime = downloadLinkLifetime;
	}

	public Integer getFinishDocumentFlags() {
		return finishDocumentFlags;
	}

	public void setFinishDocumentFlags(Integer finishDocumentFlags) {
		this.finishDocumentFlags = finishDocumentFlags;
	}

	public Integer getFinishSignatureFlags() {
		return finishSignatureFlags;
	}

	public void setFinishSignatureFlags(Integer finishSignatureFlags) {
		this.finishSignatureFlags = finishSignatureFlags;
	}

	public Integer getFinishReportFlags() {
		return finishReportFlags;
	}

	public void setFinishReportFlags(Integer finishReportFlags) {
		this.finishReportFlags = finishReportFlags;
	}

	public Integer getFinishProtocolFlags() {
		return finishProtocolFlags;
	}

	public void setFinishProtocolFlags(Integer finishProtocolFlags) {
		this.finishProtocolFlags = finishProtocolFlags;
	}

	public Integer getCancelDocumentFlags() {
		return cancelDocumentFlags;
	}

	public void setCancelDocumentFlags(Integer cancelDocumentFlags) {
		this.cancelDocumentFlags = cancelDocumentFlags;
	}

	public Integer getCancelSignatureFlags() {
		return cancelSignatureFlags;
	}

	public void setCancelSignatureFlags(Integer cancelSignatureFlags) {
		this.cancelSignatureFlags = cancelSignatureFlags;
	}

	public Integer getCancelReportFlags() {
		return cancelReportFlags;
	}

	public void setCancelReportFlags(Integer cancelReportFlags) {
		this.cancelReportFlags = cancelReportFlags;
	}

	public Integer getCancelProtocolFlags() {
		return cancelProtocolFlags;
	}

	public void setCancelProtocolFlags(Integer cancelProtocolFlags) {
		this.cancelProtocolFlags = cancelProtocolFlags;
	}

	public Integer getErrorDocumentFlags() {
		return errorDocumentFlags;
	}

	public void setErrorDocumentFlags(Integer errorDocumentFlags) {
		this.errorDocumentFlags = errorDocumentFlags;
	}

	public Integer getErrorSignatureFlags() {
		return errorSignatureFlags;
	}

	public void setErrorSignatureFlags(Integer errorSignatureFlags) {
		this.errorSignatureFlags = errorSignatureFlags;
	}

	public Integer getErrorReportFlags() {
		return errorReportFlags;
	}

	public void setErrorReportFlags(Integer errorReportFlags) {
		this.errorReportFlags = errorReportFlags;
	}

	public Integer getErrorProtocolFlags() {
		return errorProtocolFlags;
	}

	public void setErrorProtocolFlags(Integer errorProtocolFlags) {
		this.errorProtocolFlags = errorProtocolFlags;
	}

	public Boolean getUniqueNames() {
		return uniqueNames;
	}

	public void setUniqueNames(Boolean uniqueNames) {
		this.uniqueNames = uniqueNames;
	}

	/**
	 * Returns only this object's value; no template is consulted.
	 */
	public Boolean getSignersOrdered() {
		return signersOrdered;
	}

	public void setSignersOrdered(Boolean signersOrdered) {
		this.signersOrdered = signersOrdered;
	}

	public Boolean getPdfOnly() {
		return pdfOnly;
	}

	public void setPdfOnly(Boolean pdfOnly) {
		this.pdfOnly = pdfOnly;
	}

	public Boolean getUseIdProfile() {
		return useIdProfile;
	}

	public void setUseIdProfile(Boolean useIdProfile) {
		this.useIdProfile = useIdProfile;
	}

	public Boolean getCreateTsp() {
		return createTsp;
	}

	public void setCreateTsp(Boolean createTsp) {
		this.createTsp = createTsp;
	}

	public Boolean getProtocolTsp() {
		return protocolTsp;
	}

	public void setProtocolTsp(Boolean protocolTsp) {
		this.protocolTsp = protocolTsp;
	}

	public Boolean getSealDocsAtEnd() {
		return sealDocsAtEnd;
	}

	public void setSealDocsAtEnd(Boolean sealDocsAtEnd) {
		this.sealDocsAtEnd = sealDocsAtEnd;
	}

	public Boolean getSealProtocolAtEnd() {
		return sealProtocolAtEnd;
	}

	public void setSealProtocolAtEnd(Boolean sealProtocolAtEnd) {
		this.sealProtocolAtEnd = sealProtocolAtEnd;
	}

	/**
	 * Returns the raw value. isActionAllowed reads the field directly and treats null as allowed,
	 * so a null here goes with isActionAllowed answering true for a local signing type.
	 */
	public Boolean getLocalSignaturesAllowed() {
		return localSignaturesAllowed;
	}

	public void setLocalSignaturesAllowed(Boolean localSignaturesAllowed) {
		this.localSignaturesAllowed = localSignaturesAllowed;
	}

	/**
	 * isActionAllowed handles null the same way as localSignaturesAllowed, but for the remote
	 * signing types.
	 */
	public Boolean getRemoteSignaturesAllowed() {
		return remoteSignaturesAllowed;
	}

	public void setRemoteSignaturesAllowed(Boolean remoteSignaturesAllowed) {
		this.remoteSignaturesAllowed = remoteSignaturesAllowed;
	}

	public boolean isSealApprovalRequired() {
		return Boolean.TRUE.equals(sealApprovalRequired);
	}

	public void setSealApprovalRequired(Boolean sealApprovalRequired) {
		this.sealApprovalRequired = sealApprovalRequired;
	}

	public boolean isSealApprovalRestricted() {
		return Boolean.TRUE.equals(sealApprovalRestricted);
	}

	public void setSealApprovalRestricted(Boolean sealApprovalRestricted) {
		this.sealApprovalRestricted = sealApprovalRestricted;
	}

	public Boolean getFormsReadOnly() {
		return formsReadOnly;
	}

	public void setFormsReadOnly(Boolean formsReadOnly) {
		this.formsReadOnly = formsReadOnly;
	}

	public Boolean getSkipAnnotationForSealedDocs() {
		return skipAnnotationForSealedDocs;
	}

	public void setSkipAnnotationForSealedDocs(Boolean skipAnnotationForSealedDocs) {
		this.skipAnnotationForSealedDocs = skipAnnotationForSealedDocs;
	}

	public boolean isDefaultSigPositionEnabled() {
		return Boolean.TRUE.equals(defaultSigPositionEnabled);
	}

	public void setDefaultSigPositionEnabled(Boolean defaultSigPositionEnabled) {
		this.defaultSigPositionEnabled = defaultSigPositionEnabled;
	}

	public Boolean getDisplayKeywordAnnotation() {
		return displayKeywordAnnotation;
	}

	public void setDisplayKeywordAnnotation(Boolean displayKeywordAnnotation) {
		this.displayKeywordAnnotation = displayKeywordAnnotation;
	}

	public boolean isAddressSignerEnabled() {
		return Boolean.TRUE.equals(addressSignerEnabled);
	}

	public void setAddressSignerEnabled(Boolean addressSignerEnabled) {
		this.addressSignerEnabled = addressSignerEnabled;
	}

	public boolean isGroupSignerEnabled() {
		return Boolean.TRUE.equals(groupSignerEnabled);
	}

	public void setGroupSignerEnabled(Boolean groupSignerEnabled) {
		this.groupSignerEnabled = groupSignerEnabled;
	}

	public boolean isPlaceholderAssignmentEnforced() {
		return Boolean.TRUE.equals(placeholderAssignmentEnforced);
	}

	public void setPlaceholderAssignmentEnforced(Boolean placeholderAssignmentEnforced) {
		this.placeholderAssignmentEnforced = placeholderAssignmentEnforced;
	}

	public boolean isManagerMechanismEnabled() {
		return Boolean.TRUE.equals(managerMechanismEnabled);
	}

	public void setManagerMechanismEnabled(Boolean managerMechanismEnabled) {
		this.managerMechanismEnabled = managerMechanismEnabled;
	}

	public boolean isObserverMechanismEnabled() {
		return Boolean.TRUE.equals(observerMechanismEnabled);
	}

	public void setObserverMechanismEnabled(Boolean observerMechanismEnabled) {
		this.observerMechanismEnabled = observerMechanismEnabled;
	}

	public Boolean getGreekEtcSetting() {
		return greekEtcSetting;
	}

	public void setGreekEtcSetting(Boolean greekEtcSetting) {
		this.greekEtcSetting = greekEtcSetting;
	}

	/**
	 * Mail addresses are returned as stored, null when unset; no format check is made here.
	 */
	public String getArchiveEmailAddress() {
		return archiveEmailAddress;
	}

	public void setArchiveEmailAddress(String archiveEmailAddress) {
		this.archiveEmailAddress = archiveEmailAddress;
	}

	public String getErrorEmailAddress() {
		return errorEmailAddress;
	}

	public void setErrorEmailAddress(String errorEmailAddress) {
		this.errorEmailAddress = errorEmailAddress;
	}

	public String getCancelEmailAddress() {
		return cancelEmailAddress;
	}

	public void setCancelEmailAddress(String cancelEmailAddress) {
		this.cancelEmailAddress = cancelEmailAddress;
	}

	public String getFinishMailAddress() {
		return finishMailAddress;
	}

	public void setFinishMailAddress(String finishMailAddress) {
		this.finishMailAddress = finishMailAddress;
	}

	public Boolean getFinishMailAddDocuments() {
		return finishMailAddDocuments;
	}

	public void setFinishMailAddDocuments(Boolean finishMailAddDocuments) {
		this.finishMailAddDocuments = finishMailAddDocuments;
	}

	public Boolean getFinishMailAddSignatures() {
		return finishMailAddSignatures;
	}

	public void setFinishMailAddSignatures(Boolean finishMailAddSignatures) {
		this.finishMailAddSignatures = finishMailAddSignatures;
	}

	public Boolean getFinishMailAddReport() {
		return finishMailAddReport;
	}

	public void setFinishMailAddReport(Boolean finishMailAddReport) {
		this.finishMailAddReport = finishMailAddReport;
	}

	public Boolean getFinishMailAddProtocol() {
		return finishMailAddProtocol;
	}

	public void setFinishMailAddProtocol(Boolean finishMailAddProtocol) {
		this.finishMailAddProtocol = finishMailAddProtocol;
	}

	public Boolean getSendDownloadLink() {
		return sendDownloadLink;
	}

	public void setSendDownloadLink(Boolean sendDownloadLink) {
		this.sendDownloadLink = sendDownloadLink;
	}

	public boolean isInformExternalOnEdit() {
		return Boolean.TRUE.equals(informExternalOnEdit);
	}

	public void setInformExternalOnEdit(Boolean informExternalOnEdit) {
		this.informExternalOnEdit = informExternalOnEdit;
	}

	public boolean isInformSignerOnEdit() {
		return Boolean.TRUE.equals(informSignerOnEdit);
	}

	public void setInformSignerOnEdit(Boolean informSignerOnEdit) {
		this.informSignerOnEdit = informSignerOnEdit;
	}

	public Integer getMaxSignerReminders() {
		return maxSignerReminders;
	}

	public void setMaxSignerReminders(Integer maxSignerReminders) {
		this.maxSignerReminders = maxSignerReminders;
	}

	public Integer getSignerReminderDays() {
		return signerReminderDays;
	}

	public void setSignerReminderDays(Integer signerReminderDays) {
		this.signerReminderDays = signerReminderDays;
	}

	public Integer getMaxInactiveReminders() {
		return maxInactiveReminders;
	}

	public void setMaxInactiveReminders(Integer maxInactiveReminders) {
		this.maxInactiveReminders = maxInactiveReminders;
	}

	public Integer getInactiveReminderDays() {
		return inactiveReminderDays;
	}

	public void setInactiveReminderDays(Integer inactiveReminderDays) {
		this.inactiveReminderDays = inactiveReminderDays;
	}

	public boolean isShowPrevNextSigner() {
		return Boolean.TRUE.equals(showPrevNextSigner);
	}

	public void setShowPrevNextSigner(Boolean showPrevNextSigner) {
		this.showPrevNextSigner = showPrevNextSigner;
	}

	/**
	 * The nine inform...On... getters form a grid of three audiences (signers, externals, starter)
	 * by three outcomes (finish, cancel, error). Each reads its own field, and none falls back to
	 * another.
	 */
	public boolean isInformSignersOnFinish() {
		return Boolean.TRUE.equals(informSignersOnFinish);
	}

	public void setInformSignersOnFinish(Boolean informSignersOnFinish) {
		this.informSignersOnFinish = informSignersOnFinish;
	}

	public boolean isInformExternalsOnFinish() {
		return Boolean.TRUE.equals(informExternalsOnFinish);
	}

	public void setInformExternalsOnFinish(Boolean informExternalsOnFinish) {
		this.informExternalsOnFinish = informExternalsOnFinish;
	}

	public boolean isInformStarterOnFinish() {
		return Boolean.TRUE.equals(informStarterOnFinish);
	}

	public void setInformStarterOnFinish(Boolean informStarterOnFinish) {
		this.informStarterOnFinish = informStarterOnFinish;
	}

	public boolean isInformSignersOnCancel() {
		return Boolean.TRUE.equals(informSignersOnCancel);
	}

	public void setInformSignersOnCancel(Boolean informSignersOnCancel) {
		this.informSignersOnCancel = informSignersOnCancel;
	}

	public boolean isInformExternalsOnCancel() {
		return Boolean.TRUE.equals(informExternalsOnCancel);
	}

	public void setInformExternalsOnCancel(Boolean informExternalsOnCancel) {
		this.informExternalsOnCancel = informExternalsOnCancel;
	}

	public boolean isInformStarterOnCancel() {
		return Boolean.TRUE.equals(informStarterOnCancel);
	}

	public void setInformStarterOnCancel(Boolean informStarterOnCancel) {
		this.informStarterOnCancel = informStarterOnCancel;
	}

	public boolean isInformSignersOnError() {
		return Boolean.TRUE.equals(informSignersOnError);
	}

	public void setInformSignersOnError(Boolean informSignersOnError) {
		this.informSignersOnError = informSignersOnError;
	}

	public boolean isInformExternalsOnError() {
		return Boolean.TRUE.equals(informExternalsOnError);
	}

	public void setInformExternalsOnError(Boolean informExternalsOnError) {
		this.informExternalsOnError = informExternalsOnError;
	}

	public boolean isInformStarterOnError() {
		return Boolean.TRUE.equals(informStarterOnError);
	}

	public void setInformStarterOnError(Boolean informStarterOnError) {
		this.informStarterOnError = informStarterOnError;
	}

	public boolean isUsernameAsEmail() {
		return Boolean.TRUE.equals(usernameAsEmail);
	}

	public void setUsernameAsEmail(Boolean usernameAsEmail) {
		this.usernameAsEmail = usernameAsEmail;
	}

	public boolean isRoleInDashboardUrl() {
		return Boolean.TRUE.equals(roleInDashboardUrl);
	}

	public void setRoleInDashboardUrl(Boolean roleInDashboardUrl) {
		this.roleInDashboardUrl = roleInDashboardUrl;
	}

	public boolean isNextSignerShown() {
		return Boolean.TRUE.equals(nextSignerShown);
	}

	public void setNextSignerShown(Boolean nextSignerShown) {
		this.nextSignerShown = nextSignerShown;
	}

	public String getMaxMailAttachmentSize() {
		return maxMailAttachmentSize;
	}

	public void setMaxMailAttachmentSize(String maxMailAttachmentSize) {
		this.maxMailAttachmentSize = maxMailAttachmentSize;
	}

	public String getCheckSettings() {
		return checkSettings;
	}

	public void setCheckSettings(String checkSettings) {
		this.checkSettings = checkSettings;
	}

	public int getDefaultPdfPageNumber() {
		// Unboxes with a default of 0: null gives 0, and 5 gives 5.
		return defaultPdfPageNumber == null ? 0 : defaultPdfPageNumber;
	}

	public void setDefaultPdfPageNumber(Integer defaultPdfPageNumber) {
		this.defaultPdfPageNumber = defaultPdfPageNumber;
	}

	public int getSigningTimeOffset() {
		// Gives 0 when unset; a stored negative offset is returned unchanged.
		return signingTimeOffset == null ? 0 : signingTimeOffset;
	}

	public void setSigningTimeOffset(Integer signingTimeOffset) {
		this.signingTimeOffset = signingTimeOffset;
	}

	public boolean isSignatureBlockDetection() {
		return Boolean.TRUE.equals(signatureBlockDetection);
	}

	public void setSignatureBlockDetection(Boolean signatureBlockDetection) {
		this.signatureBlockDetection = signatureBlockDetection;
	}

	public boolean isAutoSignatureFields() {
		return Boolean.TRUE.equals(autoSignatureFields);
	}

	public void setAutoSignatureFields(Boolean autoSignatureFields) {
		this.autoSignatureFields = autoSignatureFields;
	}

	public int getStartTime() {
		// startTime and endTime each default to 0 independently, so an unset pair reads as 0 and
		// 0, and no relation between the two is checked here.
		return startTime == null ? 0 : startTime;
	}

	public void setStartTime(Integer startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime == null ? 0 : endTime;
	}

	public void setEndTime(Integer endTime) {
		this.endTime = endTime;
	}

	public int getHistoryRetention() {
		// Gives 0 when unset, the same value a stored 0 gives.
		return historyRetention == null ? 0 : historyRetention;
	}

	public void setHistoryRetention(Integer historyRetention) {
		this.historyRetention = historyRetention;
	}

	public int getLockDuration() {
		// Gives 0 when unset, which callers cannot tell apart from an explicit 0.
		return lockDuration == null ? 0 : lockDuration;
	}

	public void setLockDuration(Integer lockDuration) {
		this.lockDuration = lockDuration;
	}

	public Integer getReminderInterval() {
		// Unlike the int getters just above, these Integer getters keep null: reminderInterval,
		// the signature expiry values and the fixed signature days all come back as stored.
		return reminderInterval;
	}

	public void setReminderInterval(Integer reminderInterval) {
		this.reminderInterval = reminderInterval;
	}

	public Integer getSignatureExpiry() {
		return signatureExpiry;
	}

	public void setSignatureExpiry(Integer signatureExpiry) {
		this.signatureExpiry = signatureExpiry;
	}

	public Integer getSignatureExpiryReminder() {
		return signatureExpiryReminder;
	}

	public void setSignatureExpiryReminder(Integer signatureExpiryReminder) {
		this.signatureExpiryReminder = signatureExpiryReminder;
	}

	public Integer getFixedSignatureDays() {
		return fixedSignatureDays;
	}

	public void setFixedSignatureDays(Integer fixedSignatureDays) {
		this.fixedSignatureDays = fixedSignatureDays;
	}

	public Integer getFixedSignatureReminderDays() {
		return fixedSignatureReminderDays;
	}

	public void setFixedSignatureReminderDays(Integer fixedSignatureReminderDays) {
		this.fixedSignatureReminderDays = fixedSignatureReminderDays;
	}

	public boolean isWorkflowUiEnabled() {
		return Boolean.TRUE.equals(workflowUiEnabled);
	}

	public void setWorkflowUiEnabled(Boolean workflowUiEnabled) {
		this.workflowUiEnabled = workflowUiEnabled;
	}

	public boolean isTemplateUiEnabled() {
		return Boolean.TRUE.equals(templateUiEnabled);
	}

	public void setTemplateUiEnabled(Boolean templateUiEnabled) {
		this.templateUiEnabled = templateUiEnabled;
	}

	public boolean isAdhocWorkflowEnabled() {
		return Boolean.TRUE.equals(adhocWorkflowEnabled);
	}

	public void setAdhocWorkflowEnabled(Boolean adhocWorkflowEnabled) {
		this.adhocWorkflowEnabled = adhocWorkflowEnabled;
	}

	public boolean isNewPortalEnabled() {
		return Boolean.TRUE.equals(newPortalEnabled);
	}

	public void setNewPortalEnabled(Boolean newPortalEnabled) {
		this.newPortalEnabled = newPortalEnabled;
	}

	public Boolean getPermalinkAllowed() {
		return permalinkAllowed;
	}

	public void setPermalinkAllowed(Boolean permalinkAllowed) {
		this.permalinkAllowed = permalinkAllowed;
	}

	/**
	 * Returns the raw list text; isDocTypeEnabled does the membership test and applies the rule
	 * that a blank list means all types.
	 */
	public String getEnabledDocTypes() {
		return enabledDocTypes;
	}

	public void setEnabledDocTypes(String enabledDocTypes) {
		this.enabledDocTypes = enabledDocTypes;
	}

	/**
	 * Read separately from the three approval methods below; this class does not require any of
	 * them to be on when this one is.
	 */
	public boolean isSignerApprovalEnabled() {
		return Boolean.TRUE.equals(signerApprovalEnabled);
	}

	public void setSignerApprovalEnabled(Boolean signerApprovalEnabled) {
		this.signerApprovalEnabled = signerApprovalEnabled;
	}

	public boolean isMobilePhoneApproval() {
		return Boolean.TRUE.equals(mobilePhoneApproval);
	}

	public void setMobilePhoneApproval(Boolean mobilePhoneApproval) {
		this.mobilePhoneApproval = mobilePhoneApproval;
	}

	public boolean isOtpApproval() {
		return Boolean.TRUE.equals(otpApproval);
	}

	public void setOtpApproval(Boolean otpApproval) {
		this.otpApproval = otpApproval;
	}

	public boolean isLdapApproval() {
		return Boolean.TRUE.equals(ldapApproval);
	}

	public void setLdapApproval(Boolean ldapApproval) {
		this.ldapApproval = ldapApproval;
	}

	/**
	 * An unset scope flag reads as false, so with all three scope flags null, every scope reports
	 * off.
	 */
	public boolean isTenantScopeEnabled() {
		return Boolean.TRUE.equals(tenantScopeEnabled);
	}

	public void setTenantScopeEnabled(Boolean tenantScopeEnabled) {
		this.tenantScopeEnabled = tenantScopeEnabled;
	}

	public boolean isContingentScopeEnabled() {
		return Boolean.TRUE.equals(contingentScopeEnabled);
	}

	public void setContingentScopeEnabled(Boolean contingentScopeEnabled) {
		this.contingentScopeEnabled = contingentScopeEnabled;
	}

	public boolean isAddressbookScopeEnabled() {
		return Boolean.TRUE.equals(addressbookScopeEnabled);
	}

	public void setAddressbookScopeEnabled(Boolean addressbookScopeEnabled) {
		this.addressbookScopeEnabled = addressbookScopeEnabled;
	}

	public Map<String,String> getValues() {
		// Returns the live map, not a copy, so entries put through it are what getString reads. It
		// may be null after setValues(null) or after deserialization.
		return values;
	}

	public void setValues(Map<String,String> values) {
		// Replaces the map reference without copying, so later changes the caller makes to its own
		// map show up in getString.
		this.values = values;
	}

	/**
	 * The columns as text, keyed by lower-cased column name; the base of the merged values.
	 */
	public Map<String, String> getColumnValues() {
		// A HashMap, so unlike values this map has no defined order.
		Map<String, String> columns = new HashMap<>();
		try {
			// Walks attributeNames in order and reads each field by reflection, by name, through
			// BaseDao.getFieldValue.
			for (String attribute : attributeNames) {
				Object value = BaseDao.getFieldValue(this, attribute);
				// Null columns are left out rather than stored as the text null, so a key missing
				// from the result means the column is unset.
				if (value != null) {
					// Keys are lower-cased with Locale.ROOT so the result does not depend on the
					// default locale, and values go through String.valueOf. For example, orgId 42
					// gives orgid with the text 42, and allowExternalSigners TRUE gives
					// allowexternalsigners with the text true.
					columns.put(attribute.toLowerCase(Locale.ROOT), String.valueOf(value));
				}
			}
		} catch (ReflectiveOperationException e) {
			// A reflective failure on any attribute discards the partial map and surfaces as an
			// unchecked IllegalStateException, with the cause kept.
			throw new IllegalStateException("Cannot read the workflow configuration", e);
		}
		// Never null: an object with every column unset yields an empty map.
		return columns;
	}

	/**
	 * The merged value of the key: a WorkflowSettings row, else the column of that name.
	 */
	public String getString(String key) {
		// A plain map lookup with the key as given, with no lower-casing or trimming, so the key
		// must match the spelling used when values was filled. With a hash-based map filled from
		// getColumnValues, getString("orgid") finds the entry but getString("orgId") does not. The
		// result is null when the map is null or lacks the key.
		return values == null ? null : values.get(key);
	}

	/**
	 * Whether the merged value of the key is "true" (any case).
	 */
	public boolean isEnabled(String key) {
		// Boolean.parseBoolean gives true only for the text true, in any case and with no
		// trimming: TRUE gives true, yes gives false, true with a leading space gives false, and
		// null gives false.
		return Boolean.parseBoolean(getString(key));
	}

	/**
	 * The merged value of the key as a number; 0 when missing or not a number.
	 */
	public int getIntValue(String key) {
		try {
			String value = getString(key);
			// The value is trimmed before parsing, so 42 with surrounding spaces gives 42. A
			// missing key gives 0 directly. Text that is not an int, such as 4.5 or 3000000000
			// (beyond the int range), throws NumberFormatException and is mapped to 0 below, so 0
			// stands for unset and invalid as well as for a real zero.
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Whether steps may use the action type: signing actions (AnnotationTypeUtil.isSigning) need
	 * the signatures of their kind allowed, remote ones (isRemoteSignatureType: 8, 9, 17, 18) or
	 * local ones (2-5, 21); other actions are always allowed.
	 */
	public boolean isActionAllowed(int actionType) {
		// Non-signing action types return true at once, before either signature flag is consulted.
		if (!welroren.secsignersigg.AnnotationTypeUtil.isSigning(actionType)) {
			return true;
		}
		// The ternary picks remoteSignaturesAllowed for remote types and localSignaturesAllowed
		// otherwise, and only an explicit FALSE forbids, so null and TRUE both allow. For example,
		// a remote type with remoteSignaturesAllowed FALSE gives false, and a local type with
		// localSignaturesAllowed null gives true.
		return !Boolean.FALSE.equals(welroren.secsignersigg.AnnotationTypeUtil.isRemoteSignatureType(actionType)
			? remoteSignaturesAllowed : localSignaturesAllowed);
	}

	/**
	 * Whether the document type is enabled: all are, unless enabledDocTypes lists the enabled ids.
	 */
	public boolean isDocTypeEnabled(int docTypeId) {
		// A null, empty or whitespace-only list means no restriction, so every id is enabled,
		// including 0 and negative ids.
		if (enabledDocTypes == null || enabledDocTypes.trim().isEmpty()) {
			return true;
		}
		// Splits on commas and trims each entry, then compares it as text with the decimal form of
		// the id. With the list 1, 3,7, id 3 matches the entry " 3" after trimming, and id 4 finds
		// nothing. Because the comparison is on text, an entry 03 does not match id 3, and empty
		// entries from ,, never match.
		for (String id : enabledDocTypes.split(",")) {
			if (id.trim().equals(String.valueOf(docTypeId))) {
				return true;
			}
		}
		// Reached only when the list is non-blank and no entry equals the id.
		return false;
	}
}
