package welroren.workflow.bo;

/**
 * A signer of a portfolio step, copied from its template signer; holds its progress.
 */
public class WflPfStepSigner extends WorkflStepSigner {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * The override returns only this list, so an inherited attribute that is missing here is left
	 * out.
	 */
	private static final String[] attributeNames = {
			"portfolioId",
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
			"mustSign",
			"placeholderSignerId",
			"current",
			"reminded",
			"toBeInformed",
			"enabled",
			"invite",
			"groupSigner",
			"accessToken"
	};

	private Long portfolioId;
	private Long placeholderSignerId;
	private Boolean current;
	private Boolean reminded;
	private Boolean toBeInformed;
	private Boolean enabled;
	private Boolean invite;
	private Boolean groupSigner;
	private String accessToken;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public Long getPlaceholderSignerId() {
		return placeholderSignerId;
	}

	public void setPlaceholderSignerId(Long placeholderSignerId) {
		this.placeholderSignerId = placeholderSignerId;
	}

	/** Whether it is the signer's turn; unset is not (its caller tests it as a condition). */
	public boolean isCurrent() {
		return Boolean.TRUE.equals(current);
	}

	public void setCurrent(Boolean current) {
		this.current = current;
	}

	/**
	 * Unlike isCurrent, this returns the raw Boolean; unset is null and throws if unboxed.
	 */
	public Boolean isReminded() {
		return reminded;
	}

	public void setReminded(Boolean reminded) {
		this.reminded = reminded;
	}

	/**
	 * Whether the signer stands in for another (a substitute), as an alternative signer of the
	 * step.
	 */
	public boolean isFlag() {
		// A null substitute value counts as false.
		return Boolean.TRUE.equals(isSubstitute());
	}

	/**
	 * Binds the signer to the external signer session that added him: with a session he gets an
	 * access token (his own link) of his own, not the one of the signer he was copied from.
	 */
	public void setSession(welroren.secsignersigg.SecSignerSession session) {
		// Without a session the access token is left as it was, not cleared.
		if (session != null) {
			this.accessToken = welroren.secsignersigg.SecSignerSession.createAccessToken();
		}
	}

	public Boolean isToBeInformed() {
		return toBeInformed;
	}

	public void setToBeInformed(Boolean toBeInformed) {
		this.toBeInformed = toBeInformed;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public Boolean getInvite() {
		return invite;
	}

	public void setInvite(Boolean invite) {
		this.invite = invite;
	}

	/**
	 * Raw Boolean like isReminded; a caller unboxing an unset value gets NullPointerException.
	 */
	public Boolean isGroupSigner() {
		return groupSigner;
	}

	public void setGroupSigner(Boolean groupSigner) {
		this.groupSigner = groupSigner;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Overwrites a token made by setSession; calling this after setSession keeps only this value.
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	/**
	 * The signer for log messages: name, type, id and step, with the e-mail address and phone
	 * number when asked for.
	 */
	public String describe(boolean withContact) {
		// For example "x (type 2, ID 15, step 7)"; unset parts, such as the ID of an unsaved
		// signer, print as "null".
		String text = getUsername() + " (type " + getSignerType() + ", ID " + getId() + ", step " + getStepId() + ")";
		return withContact ? text + " <" + getEmailAddress() + ", " + getMobilePhoneNr() + ">" : text;
	}
}
