/*
 * Keeps one automatic signature position for a workflow or template signer. A position is given
 * either by a page and rectangle with alignments, measured against a template page size, or by a
 * page mode, page indices and a search phrase. The flags record whether it is active, deleted,
 * auto-sealed and completed. setCreator stores the creator's user id in the inherited createdBy.
 */
package welroren.workflow.bo;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.BaseConfig;

/**
 * An automatic signature position: where a signer signs, found by page and position or by a search phrase.
 */
public class AutoSigPos extends BaseConfig {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * Each field declared below has a name here, and dateCreated and createdBy are listed without
	 * a field in this class. The priority is listed as priorityIndex, which is not the name its
	 * accessors use.
	 */
	private static final String[] attributeNames = {
			"workflowId",
			"workflowStepId",
			"templateId",
			"signerId",
			"signerName",
			"assignedUsername",
			"signerIdentifierType",
			"wflActionTypeId",
			"teaserText",
			"positionPage",
			"positionTop",
			"positionLeft",
			"positionWidth",
			"positionHeight",
			"templatePageWidth",
			"templatePageHeight",
			"xAlignment",
			"yAlignment",
			"pageMode",
			"pageIndices",
			"searchPhrase",
			"active",
			"deleted",
			"autoSeal",
			"signatureCompleted",
			"scopeId",
			"priorityIndex",
			"firstName",
			"lastName",
			"dateCreated",
			"createdBy"
	};

	private Long workflowId;
	private Long workflowStepId;
	private Long templateId;
	/**
	 * A signer is described by an id, a display name and an assigned username.
	 * signerIdentifierType is a free string, and nothing here links it to which of these values is
	 * filled.
	 */
	private Long signerId;
	private String signerName;
	private String assignedUsername;
	private String signerIdentifierType;
	private Long wflActionTypeId;
	/**
	 * Free text that is stored as given; this class has no length check for it.
	 */
	private String teaserText;
	/**
	 * The page and rectangle are whole numbers held as Longs, so fractions cannot be stored here,
	 * unlike the Doubles in WflDocSigAnnot.
	 */
	private Long positionPage;
	private Long positionTop;
	private Long positionLeft;
	private Long positionWidth;
	private Long positionHeight;
	/**
	 * These hold the size of the template page the rectangle was measured on, so the rectangle's
	 * numbers can be read relative to it. For example, a left of 100 on a template width of 600
	 * lies one sixth of the way across.
	 */
	private Long templatePageWidth;
	private Long templatePageHeight;
	/**
	 * Both alignments are free strings, and this class enforces no set of allowed values.
	 */
	private String xAlignment;
	private String yAlignment;
	/**
	 * pageMode and pageIndices are plain strings. This class does not parse pageIndices or check
	 * it against pageMode.
	 */
	private String pageMode;
	private String pageIndices;
	/**
	 * A null or empty phrase is stored as given. This class does not choose between the phrase and
	 * the coordinates.
	 */
	private String searchPhrase;
	/**
	 * The four flags are nullable Booleans, so each can be null as well as true or false. Callers
	 * must check for null before unboxing.
	 */
	private Boolean active;
	private Boolean deleted;
	private Boolean autoSeal;
	private Boolean signatureCompleted;
	private Long scopeId;
	/** The priority (column priorityIndex); higher comes first. */
	private Long priorityIndex;
	/** The first and last name of the assigned user, from the user's profile. */
	private String firstName;
	private String lastName;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	public Long getWorkflowStepId() {
		return workflowStepId;
	}

	public void setWorkflowStepId(Long workflowStepId) {
		this.workflowStepId = workflowStepId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Long getSignerId() {
		return signerId;
	}

	public void setSignerId(Long signerId) {
		this.signerId = signerId;
	}

	public String getSignerName() {
		return signerName;
	}

	public void setSignerName(String signerName) {
		this.signerName = signerName;
	}

	public String getAssignedUsername() {
		return assignedUsername;
	}

	public void setAssignedUsername(String assignedUsername) {
		this.assignedUsername = assignedUsername;
	}

	public String getSignerIdentifierType() {
		return signerIdentifierType;
	}

	public void setSignerIdentifierType(String signerIdentifierType) {
		this.signerIdentifierType = signerIdentifierType;
	}

	public Long getWflActionTypeId() {
		return wflActionTypeId;
	}

	public void setWflActionTypeId(Long wflActionTypeId) {
		this.wflActionTypeId = wflActionTypeId;
	}

	public String getTeaserText() {
		return teaserText;
	}

	public void setTeaserText(String teaserText) {
		this.teaserText = teaserText;
	}

	public Long getPositionPage() {
		return positionPage;
	}

	public void setPositionPage(Long positionPage) {
		this.positionPage = positionPage;
	}

	public Long getPositionTop() {
		return positionTop;
	}

	public void setPositionTop(Long positionTop) {
		this.positionTop = positionTop;
	}

	public Long getPositionLeft() {
		return positionLeft;
	}

	public void setPositionLeft(Long positionLeft) {
		this.positionLeft = positionLeft;
	}

	public Long getPositionWidth() {
		return positionWidth;
	}

	public void setPositionWidth(Long positionWidth) {
		this.positionWidth = positionWidth;
	}

	public Long getPositionHeight() {
		return positionHeight;
	}

	public void setPositionHeight(Long positionHeight) {
		this.positionHeight = positionHeight;
	}

	public Long getTemplatePageWidth() {
		return templatePageWidth;
	}

	public void setTemplatePageWidth(Long templatePageWidth) {
		this.templatePageWidth = templatePageWidth;
	}

	public Long getTemplatePageHeight() {
		return templatePageHeight;
	}

	public void setTemplatePageHeight(Long templatePageHeight) {
		this.templatePageHeight = templatePageHeight;
	}

	public String getXAlignment() {
		return xAlignment;
	}

	public void setXAlignment(String xAlignment) {
		this.xAlignment = xAlignment;
	}

	public String getYAlignment() {
		return yAlignment;
	}

	public void setYAlignment(String yAlignment) {
		this.yAlignment = yAlignment;
	}

	public String getPageMode() {
		return pageMode;
	}

	public void setPageMode(String pageMode) {
		this.pageMode = pageMode;
	}

	public String getPageIndices() {
		return pageIndices;
	}

	public void setPageIndices(String pageIndices) {
		this.pageIndices = pageIndices;
	}

	public String getSearchPhrase() {
		return searchPhrase;
	}

	public void setSearchPhrase(String searchPhrase) {
		this.searchPhrase = searchPhrase;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getAutoSeal() {
		return autoSeal;
	}

	public void setAutoSeal(Boolean autoSeal) {
		this.autoSeal = autoSeal;
	}

	public Boolean getSignatureCompleted() {
		return signatureCompleted;
	}

	public void setSignatureCompleted(Boolean signatureCompleted) {
		this.signatureCompleted = signatureCompleted;
	}

	public Long getScopeId() {
		return scopeId;
	}

	public void setScopeId(Long scopeId) {
		this.scopeId = scopeId;
	}

	/**
	 * Exposes the priorityIndex field under the name priority, while the attribute list keeps the
	 * name priorityIndex.
	 */
	public Long getPriority() {
		return priorityIndex;
	}

	/**
	 * Writes to the same priorityIndex field, and a null is stored as null.
	 */
	public void setPriority(Long priority) {
		this.priorityIndex = priority;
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

	/**
	 * Records the user who stores the position as its creator.
	 */
	public void setCreator(SecSignID creator) {
		// A null creator sets createdBy to null, which clears any creator set earlier. Otherwise
		// the creator's getUserIdId() value is stored, not the inherited id of the SecSignID
		// object itself.
		setCreatedBy(creator == null ? null : creator.getUserIdId());
	}
}
