/*
 * Holds a workflow template as a flat record: the owning org, naming and context, document limits,
 * signing and sealing options, mail and publishing flags, and the ids of linked configurations.
 * defAttributes returns the fixed attribute list, and validate adds one length limit after the
 * inherited checks. Every getter returns the stored value unchanged, so any of them can give null
 * when the value was never set. None of the Boolean getters, not even the ones named is..., maps
 * null to false.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A workflow template: the steps, documents and settings a portfolio is started from.
 */
public class Workflow extends BaseConfig {

	/**
	 * Fixed serialization version id.
	 */
	private static final long serialVersionUID = 20250301001L;

	/**
	 * defAttributes returns this static array itself, not a copy. The entries name, description,
	 * dateCreated, createdBy, dateChanged and modifiedBy have no field declared in this class,
	 * while every other entry matches a field here by name.
	 */
	private static final String[] attributeNames = {
			"orgId",
			"name",
			"description",
			"note",
			"shortName",
			"contextId",
			"contextName",
			"presetId",
			"templateName",
			"organization",
			"department",
			"noteEditable",
			"departmentEditable",
			"emailGroupId",
			"minDocuments",
			"maxDocuments",
			"signersOrdered",
			"pdfOnly",
			"sigPosBySigner",
			"sigPosByWorkflowUser",
			"directSign",
			"sealDocsAtEnd",
			"sealProtocolAtEnd",
			"informStarterAtEnd",
			"sealOnly",
			"autoSeal",
			"starterMailConfig",
			"signOrderConfig",
			"starterIsSigner",
			"published",
			"restricted",
			"deleted",
			"mailInboxId",
			"workflowCfgId",
			"permalinkConfId",
			"userId",
			"dateCreated",
			"createdBy",
			"dateChanged",
			"modifiedBy"
	};

	private Long orgId;
	/**
	 * validate limits this to 4000 characters, but only when validate is called; the setter
	 * accepts any length.
	 */
	private String note;
	private String shortName;
	private Long contextId;
	private String contextName;
	private Long presetId;
	private String templateName;
	private String organization;
	private String department;
	private Boolean noteEditable;
	private Boolean departmentEditable;
	private Long emailGroupId;
	/**
	 * Minimum and maximum are set independently. validate looks only at note, so any pair of
	 * values passes it, nulls included.
	 */
	private Integer minDocuments;
	private Integer maxDocuments;
	/**
	 * WorkflowConf has fields with these same names. Each class keeps its own copy, and nothing in
	 * this class reads the other.
	 */
	private Boolean signersOrdered;
	private Boolean pdfOnly;
	private Boolean sigPosBySigner;
	private Boolean sigPosByWorkflowUser;
	private Boolean directSign;
	private Boolean sealDocsAtEnd;
	private Boolean sealProtocolAtEnd;
	private Boolean informStarterAtEnd;
	private Boolean sealOnly;
	private Boolean autoSeal;
	private Boolean starterMailConfig;
	/**
	 * Kept as free text; this class neither parses nor checks it.
	 */
	private String signOrderConfig;
	private Boolean starterIsSigner;
	private Boolean published;
	private Boolean restricted;
	private Boolean deleted;
	/**
	 * These ids of related records are plain Long values; this class never loads or checks the
	 * records they point to.
	 */
	private Long mailInboxId;
	private Long workflowCfgId;
	private Long permalinkConfId;
	private Long userId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		// The inherited checks run first, and a ValidationException2 from them stops the method
		// before the note check. note is then capped at 4000 characters. Other text fields, such
		// as shortName or templateName, get no length check here.
		super.validate();
		checkMaxLength("note", note, 4000);
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getShortName() {
		return shortName;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public Long getContextId() {
		return contextId;
	}

	public void setContextId(Long contextId) {
		this.contextId = contextId;
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public Long getPresetId() {
		return presetId;
	}

	public void setPresetId(Long presetId) {
		this.presetId = presetId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public Boolean getNoteEditable() {
		return noteEditable;
	}

	public void setNoteEditable(Boolean noteEditable) {
		this.noteEditable = noteEditable;
	}

	public Boolean getDepartmentEditable() {
		return departmentEditable;
	}

	public void setDepartmentEditable(Boolean departmentEditable) {
		this.departmentEditable = departmentEditable;
	}

	public Long getEmailGroupId() {
		return emailGroupId;
	}

	public void setEmailGroupId(Long emailGroupId) {
		this.emailGroupId = emailGroupId;
	}

	public Integer getMinDocuments() {
		return minDocuments;
	}

	public void setMinDocuments(Integer minDocuments) {
		this.minDocuments = minDocuments;
	}

	public Integer getMaxDocuments() {
		return maxDocuments;
	}

	public void setMaxDocuments(Integer maxDocuments) {
		this.maxDocuments = maxDocuments;
	}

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

	/**
	 * Like the other is-named getters of this class, this returns the stored Boolean, so an unset
	 * value gives null rather than false, and unboxing that into a boolean would throw.
	 */
	public Boolean isSigPosBySigner() {
		return sigPosBySigner;
	}

	public void setSigPosBySigner(Boolean sigPosBySigner) {
		this.sigPosBySigner = sigPosBySigner;
	}

	public Boolean isSigPosByWorkflowUser() {
		return sigPosByWorkflowUser;
	}

	public void setSigPosByWorkflowUser(Boolean sigPosByWorkflowUser) {
		this.sigPosByWorkflowUser = sigPosByWorkflowUser;
	}

	public Boolean isDirectSign() {
		return directSign;
	}

	public void setDirectSign(Boolean directSign) {
		this.directSign = directSign;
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

	public Boolean getInformStarterAtEnd() {
		return informStarterAtEnd;
	}

	public void setInformStarterAtEnd(Boolean informStarterAtEnd) {
		this.informStarterAtEnd = informStarterAtEnd;
	}

	public Boolean getSealOnly() {
		return sealOnly;
	}

	public void setSealOnly(Boolean sealOnly) {
		this.sealOnly = sealOnly;
	}

	public Boolean getAutoSeal() {
		return autoSeal;
	}

	public void setAutoSeal(Boolean autoSeal) {
		this.autoSeal = autoSeal;
	}

	public Boolean getStarterMailConfig() {
		return starterMailConfig;
	}

	public void setStarterMailConfig(Boolean starterMailConfig) {
		this.starterMailConfig = starterMailConfig;
	}

	public String getSignOrderConfig() {
		return signOrderConfig;
	}

	public void setSignOrderConfig(String signOrderConfig) {
		this.signOrderConfig = signOrderConfig;
	}

	public Boolean getStarterIsSigner() {
		return starterIsSigner;
	}

	public void setStarterIsSigner(Boolean starterIsSigner) {
		this.starterIsSigner = starterIsSigner;
	}

	public Boolean getPublished() {
		return published;
	}

	public void setPublished(Boolean published) {
		this.published = published;
	}

	public Boolean getRestricted() {
		return restricted;
	}

	public void setRestricted(Boolean restricted) {
		this.restricted = restricted;
	}

	/**
	 * A null here means the flag was never set, not that it is false.
	 */
	public Boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Long getMailInboxId() {
		return mailInboxId;
	}

	public void setMailInboxId(Long mailInboxId) {
		this.mailInboxId = mailInboxId;
	}

	public Long getWorkflowCfgId() {
		return workflowCfgId;
	}

	public void setWorkflowCfgId(Long workflowCfgId) {
		this.workflowCfgId = workflowCfgId;
	}

	public Long getPermalinkConfId() {
		return permalinkConfId;
	}

	public void setPermalinkConfId(Long permalinkConfId) {
		this.permalinkConfId = permalinkConfId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
