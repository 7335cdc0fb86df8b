/*
 * Describes one signer of a workflow step as a flat record: the step it belongs to, how the signer
 * is addressed (user name, group ids, remote names, mail and phone), personal data, mail texts,
 * and notification and role flags. validate adds length limits on top of the inherited checks. The
 * user name doubles as the inherited name through getName and setName. Boolean flags come in two
 * kinds: some getters turn an unset value into a definite true or false, others return the stored
 * Boolean, null included.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A signer of a workflow template step: a user, group, external address or placeholder.
 */
public class WorkflStepSigner extends BaseConfig {

	/**
	 * Fixed serialization version id.
	 */
	private static final long serialVersionUID = 20250301001L;

	/**
	 * defAttributes returns this static array itself, not a copy, so callers must not alter it.
	 * There is no separate name entry, because the name is held in username.
	 */
	private static final String[] attributeNames = {
			"stepId",
			"username",
			"signerType",
			"secSignIdId",
			"userGroupId",
			"contactDirGroupId",
			"genericUserGroupId",
			"extUserGroup",
			"remoteUserName",
			"remoteUserGroupName",
			"remoteUserGroupId",
			"emailAddress",
			"contactEmailAddress",
			"groupEmailAddress",
			"mobilePhoneNr",
			"title",
			"firstName",
			"lastName",
			"salutation",
			"mailLanguage",
			"mailSender",
			"mailSubject",
			"mailText",
			"mailHtml",
			"informSignerToSign",
			"informSignerAtEnd",
			"informOnStatus",
			"delegate",
			"substitute",
			"external",
			"placeholder",
			"procurationId",
			"procurationDefault",
			"patternId",
			"ownAccess",
			"active",
			"mustSign"
	};

	private Long stepId;
	/**
	 * Backs both getUsername and the overridden getName, so setName and setUsername overwrite the
	 * same value.
	 */
	private String username;
	private Long signerType;
	private Long secSignIdId;
	private Long userGroupId;
	private Long contactDirGroupId;
	private Long genericUserGroupId;
	private String extUserGroup;
	private String remoteUserName;
	private String remoteUserGroupName;
	private Long remoteUserGroupId;
	private String emailAddress;
	private String contactEmailAddress;
	private String groupEmailAddress;
	private String mobilePhoneNr;
	private String title;
	private String firstName;
	private String lastName;
	private String salutation;
	private String mailLanguage;
	private String mailSender;
	private String mailSubject;
	private String mailText;
	private String mailHtml;
	private Boolean informSignerToSign;
	private Boolean informSignerAtEnd;
	private Boolean informOnStatus;
	private Boolean delegate;
	private Boolean substitute;
	private Boolean external;
	private Boolean placeholder;
	private Long procurationId;
	private Boolean procurationDefault;
	private Long patternId;
	private Boolean ownAccess;
	private Boolean active;
	private Boolean mustSign;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		// The inherited checks run first; if they throw ValidationException2, the length checks
		// below are never reached. After that, username is capped at 255 characters and the two
		// mail bodies at 4000 each. Fields not named here, such as mailSubject or emailAddress,
		// get no length check in this method.
		super.validate();
		checkMaxLength("username", username, 255);
		checkMaxLength("mailText", mailText, 4000);
		checkMaxLength("mailHtml", mailHtml, 4000);
	}

	public Long getStepId() {
		return stepId;
	}

	public void setStepId(Long stepId) {
		this.stepId = stepId;
	}

	/**
	 * The signer's name: his user name (a user's SecSign ID, an external signer's address, a
	 * group's name).
	 */
	@Override
	public String getName() {
		// Because this reads username, a signer whose username was never set has a null name.
		return username;
	}

	@Override
	public void setName(String name) {
		// Renaming writes username, so the new name also falls under the 255-character check in
		// validate.
		this.username = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Long getSignerType() {
		return signerType;
	}

	public void setSignerType(Long signerType) {
		this.signerType = signerType;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public Long getUserGroupId() {
		return userGroupId;
	}

	public void setUserGroupId(Long userGroupId) {
		this.userGroupId = userGroupId;
	}

	public Long getContactDirGroupId() {
		return contactDirGroupId;
	}

	public void setContactDirGroupId(Long contactDirGroupId) {
		this.contactDirGroupId = contactDirGroupId;
	}

	public Long getGenericUserGroupId() {
		return genericUserGroupId;
	}

	public void setGenericUserGroupId(Long genericUserGroupId) {
		this.genericUserGroupId = genericUserGroupId;
	}

	public String getExtUserGroup() {
		return extUserGroup;
	}

	public void setExtUserGroup(String extUserGroup) {
		this.extUserGroup = extUserGroup;
	}

	public String getRemoteUserName() {
		return remoteUserName;
	}

	public void setRemoteUserName(String remoteUserName) {
		this.remoteUserName = remoteUserName;
	}

	public String getRemoteUserGroupName() {
		return remoteUserGroupName;
	}

	public void setRemoteUserGroupName(String remoteUserGroupName) {
		this.remoteUserGroupName = remoteUserGroupName;
	}

	public Long getRemoteUserGroupId() {
		return remoteUserGroupId;
	}

	public void setRemoteUserGroupId(Long remoteUserGroupId) {
		this.remoteUserGroupId = remoteUserGroupId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getContactEmailAddress() {
		return contactEmailAddress;
	}

	public void setContactEmailAddress(String contactEmailAddress) {
		this.contactEmailAddress = contactEmailAddress;
	}

	public String getGroupEmailAddress() {
		return groupEmailAddress;
	}

	public void setGroupEmailAddress(String groupEmailAddress) {
		this.groupEmailAddress = groupEmailAddress;
	}

	public String getMobilePhoneNr() {
		return mobilePhoneNr;
	}

	public void setMobilePhoneNr(String mobilePhoneNr) {
		this.mobilePhoneNr = mobilePhoneNr;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getSalutation() {
		return salutation;
	}

	public void setSalutation(String salutation) {
		this.salutation = salutation;
	}

	public String getMailLanguage() {
		return mailLanguage;
	}

	public void setMailLanguage(String mailLanguage) {
		this.mailLanguage = mailLanguage;
	}

	public String getMailSender() {
		return mailSender;
	}

	public void setMailSender(String mailSender) {
		this.mailSender = mailSender;
	}

	public String getMailSubject() {
		return mailSubject;
	}

	public void setMailSubject(String mailSubject) {
		this.mailSubject = mailSubject;
	}

	public String getMailText() {
		return mailText;
	}

	public void setMailText(String mailText) {
		this.mailText = mailText;
	}

	public String getMailHtml() {
		return mailHtml;
	}

	public void setMailHtml(String mailHtml) {
		this.mailHtml = mailHtml;
	}

	public Boolean getInformSignerToSign() {
		return informSignerToSign;
	}

	public void setInformSignerToSign(Boolean informSignerToSign) {
		this.informSignerToSign = informSignerToSign;
	}

	public Boolean getInformSignerAtEnd() {
		return informSignerAtEnd;
	}

	public void setInformSignerAtEnd(Boolean informSignerAtEnd) {
		this.informSignerAtEnd = informSignerAtEnd;
	}

	public Boolean getInformOnStatus() {
		return informOnStatus;
	}

	public void setInformOnStatus(Boolean informOnStatus) {
		this.informOnStatus = informOnStatus;
	}

	/**
	 * Returns the stored Boolean, so an unset flag gives null, and unboxing that into a boolean
	 * throws. This differs from isExternal, which never returns null.
	 */
	public Boolean isDelegate() {
		return delegate;
	}

	public void setDelegate(Boolean delegate) {
		this.delegate = delegate;
	}

	public Boolean isSubstitute() {
		return substitute;
	}

	public void setSubstitute(Boolean substitute) {
		this.substitute = substitute;
	}

	public Boolean isExternal() {
		// Null counts as false here, so the result is never null even though the return type is
		// Boolean: an unset flag gives false.
		return Boolean.TRUE.equals(external);
	}

	public void setExternal(Boolean external) {
		this.external = external;
	}

	public Boolean isPlaceholder() {
		// Same mapping as isExternal: only a stored TRUE gives true, while null and FALSE both
		// give false.
		return Boolean.TRUE.equals(placeholder);
	}

	public void setPlaceholder(Boolean placeholder) {
		this.placeholder = placeholder;
	}

	public Long getProcurationId() {
		return procurationId;
	}

	public void setProcurationId(Long procurationId) {
		this.procurationId = procurationId;
	}

	public Boolean getProcurationDefault() {
		return procurationDefault;
	}

	public void setProcurationDefault(Boolean procurationDefault) {
		this.procurationDefault = procurationDefault;
	}

	public Long getPatternId() {
		return patternId;
	}

	public void setPatternId(Long patternId) {
		this.patternId = patternId;
	}

	/**
	 * Returns the stored value with null included; isActive below does the same.
	 */
	public Boolean hasOwnAccess() {
		return ownAccess;
	}

	public void setOwnAccess(Boolean ownAccess) {
		this.ownAccess = ownAccess;
	}

	public Boolean isActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * Whether the signer must sign in the step (not only be informed).
	 */
	public boolean isStepSigner() {
		// Only a stored TRUE makes the signer a step signer. Null and FALSE both give false, so a
		// signer whose mustSign was never set counts as one who is only informed.
		return Boolean.TRUE.equals(mustSign);
	}

	/**
	 * Whether the signer is invited to sign by mail (unless that is switched off).
	 */
	public boolean isNotificationEnabled() {
		// Uses the opposite default from isStepSigner: only an explicit FALSE turns notification
		// off, so informSignerToSign set to null or to TRUE both give true.
		return !Boolean.FALSE.equals(informSignerToSign);
	}

	/**
	 * Whether the signer is to be notified of the portfolio (invited to sign).
	 */
	public Boolean getNotify() {
		// Reads the same field as isNotificationEnabled but without the default, so null stays
		// null. A caller testing getNotify for TRUE treats an unset flag as no notification, while
		// isNotificationEnabled treats it as enabled.
		return informSignerToSign;
	}

	public Boolean getMustSign() {
		return mustSign;
	}

	public void setMustSign(Boolean mustSign) {
		this.mustSign = mustSign;
	}
}
