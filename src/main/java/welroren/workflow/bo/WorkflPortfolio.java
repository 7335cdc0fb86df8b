/*
 * Holds one running workflow instance as a config record: its links to the workflow, organisation,
 * preset and collection, its state and status values, starter, lock and scheduling data, and a
 * long set of behaviour flags. Most fields are persisted attributes named in attributeNames;
 * currentStep, managedBy, observedBy and properties are transient and live only in memory.
 * validate adds length limits on the note and the two messages after the inherited checks. The two
 * helpers at the end tell whether a user started the portfolio and whether that starter also
 * signs, and both return false for a null id or an unset flag.
 */
package welroren.workflow.bo;

import java.util.Date;
import java.util.Map;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A running instance of a workflow: its documents, steps and signers, status and settings.
 */
public class WorkflPortfolio extends BaseConfig {

	/**
	 * Has the same value as the other portfolio records; changing it makes instances serialized
	 * before the change unreadable.
	 */
	private static final long serialVersionUID = 20250301001L;

	/**
	 * Returned by defAttributes for the base class; name, description, dateCreated, createdBy,
	 * dateChanged and modifiedBy have no field here, and the transient fields are left out.
	 */
	private static final String[] attributeNames = {
			"workflowId",
			"orgId",
			"name",
			"description",
			"note",
			"portfolioState",
			"status",
			"statusCode",
			"statusMsg",
			"errorMsg",
			"currentStepId",
			"starterUserIdId",
			"starterName",
			"startDate",
			"dateCreated",
			"createdBy",
			"dateChanged",
			"modifiedBy",
			"version",
			"lockedBy",
			"dateLocked",
			"contextId",
			"contextName",
			"presetId",
			"workflowShortName",
			"presetOptions",
			"templateName",
			"organization",
			"department",
			"noteEditable",
			"departmentEditable",
			"sealDocsAtEnd",
			"sealProtocolAtEnd",
			"informStarterAtEnd",
			"sealOnly",
			"autoSeal",
			"starterMailConfig",
			"signOrderConfig",
			"ordered",
			"directSignature",
			"pdfOnly",
			"sigPosBySigner",
			"emailGroupId",
			"minDocuments",
			"maxDocuments",
			"type",
			"transactionId",
			"bulkSignProcessId",
			"workflowCollectionId",
			"clonedFrom",
			"revision",
			"scheduledStart",
			"readOnly",
			"createdViaApi",
			"startedFromTemplate",
			"stepFixed",
			"inactiveRemindersDisabled",
			"informAllOnFinish",
			"informInvolvedSignersOnly",
			"autoAssignFirstStep",
			"documentAssignment",
			"signerAssignment",
			"serverUrl",
			"signerCanChangeSigPos",
			"stepIndependent",
			"starterIsSigner",
			"date"
	};

	/**
	 * The ids below link to other records by id only, not by object, so loading the linked records
	 * is up to the caller.
	 */
	private Long workflowId;
	private Long orgId;
	private String note;
	/**
	 * Three integer status values and two messages sit side by side; each setter changes one of
	 * them alone, so callers keep them consistent.
	 */
	private Integer portfolioState;
	private Integer status;
	private Integer statusCode;
	private String statusMsg;
	private String errorMsg;
	/**
	 * The persisted id of the current step; the transient currentStep below is set separately and
	 * does not follow when this id changes.
	 */
	private Long currentStepId;
	/**
	 * Compared by isStarter; while it is null, isStarter is false for every user.
	 */
	private Long starterUserIdId;
	/**
	 * Kept apart from starterUserIdId; setting one does not update the other.
	 */
	private String starterName;
	/**
	 * Date objects are mutable and the getters return the stored instance, so changing a returned
	 * date changes this portfolio; the same holds for dateLocked, scheduledStart and date.
	 */
	private Date startDate;
	private Integer version;
	/**
	 * The lock holder and lock time have separate setters; clearing one leaves the other as it
	 * was.
	 */
	private Long lockedBy;
	private Date dateLocked;
	private Long contextId;
	private String contextName;
	private Long presetId;
	private String workflowShortName;
	private String presetOptions;
	private String templateName;
	private String organization;
	private String department;
	/**
	 * Behaviour flags are boxed Booleans: each is null until set, and unboxing a null one in a
	 * condition throws NullPointerException.
	 */
	private Boolean noteEditable;
	private Boolean departmentEditable;
	private Boolean sealDocsAtEnd;
	private Boolean sealProtocolAtEnd;
	private Boolean informStarterAtEnd;
	private Boolean sealOnly;
	private Boolean autoSeal;
	private Boolean starterMailConfig;
	private String signOrderConfig;
	private Boolean ordered;
	private Boolean directSignature;
	private Boolean pdfOnly;
	private Boolean sigPosBySigner;
	private Long emailGroupId;
	/**
	 * Boxed limits that may be null; validate compares them neither with each other nor with a
	 * document count.
	 */
	private Integer minDocuments;
	private Integer maxDocuments;
	/**
	 * An integer code with no range check here; null when unset.
	 */
	private Integer type;
	private String transactionId;
	private Long bulkSignProcessId;
	private Long workflowCollectionId;
	private Long clonedFrom;
	private Integer revision;
	private Date scheduledStart;
	private Boolean readOnly;
	private Boolean createdViaApi;
	private Boolean startedFromTemplate;
	private Boolean stepFixed;
	private Boolean inactiveRemindersDisabled;
	private Boolean informAllOnFinish;
	private Boolean informInvolvedSignersOnly;
	private Boolean autoAssignFirstStep;
	/**
	 * Integer modes with no range check here; null when unset.
	 */
	private Integer documentAssignment;
	private Integer signerAssignment;
	private String serverUrl;
	private Boolean signerCanChangeSigPos;
	private Boolean stepIndependent;
	/**
	 * Read by isSigner, where only Boolean.TRUE counts, so null acts as false.
	 */
	private Boolean starterIsSigner;
	private Date date;
	/**
	 * Transient in-memory helpers: Java serialization skips them and they are not in
	 * attributeNames.
	 */
	private transient WorkflPfStep currentStep;
	private transient Long managedBy;
	private transient Long observedBy;
	/**
	 * A LinkedHashMap keeps its keys in insertion order. It exists from construction, but a copy
	 * restored by Java serialization has null here, since field initializers do not run then.
	 */
	private transient Map<String, Object> properties = new java.util.LinkedHashMap<>();

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		// The inherited checks run first; if they throw, the limits below are never checked.
		super.validate();
		checkMaxLength("note", note, 4000);
		// Each call passes the attribute name as it appears in attributeNames, the value and the
		// limit; the two messages get 1023, the note 4000.
		checkMaxLength("statusMsg", statusMsg, 1023);
		checkMaxLength("errorMsg", errorMsg, 1023);
	}

	public Long getWorkflowId() {
		return workflowId;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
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

	public Integer getPortfolioState() {
		return portfolioState;
	}

	public void setPortfolioState(Integer portfolioState) {
		this.portfolioState = portfolioState;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(Integer statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMsg() {
		return statusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		this.statusMsg = statusMsg;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Long getCurrentStepId() {
		return currentStepId;
	}

	public void setCurrentStepId(Long currentStepId) {
		this.currentStepId = currentStepId;
	}

	public Long getStarterUserIdId() {
		return starterUserIdId;
	}

	public void setStarterUserIdId(Long starterUserIdId) {
		this.starterUserIdId = starterUserIdId;
	}

	public String getStarterName() {
		return starterName;
	}

	public void setStarterName(String starterName) {
		this.starterName = starterName;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Long getLockedBy() {
		return lockedBy;
	}

	public void setLockedBy(Long lockedBy) {
		this.lockedBy = lockedBy;
	}

	public Date getDateLocked() {
		return dateLocked;
	}

	public void setDateLocked(Date dateLocked) {
		this.dateLocked = dateLocked;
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

	public String getWorkflowShortName() {
		return workflowShortName;
	}

	public void setWorkflowShortName(String workflowShortName) {
		this.workflowShortName = workflowShortName;
	}

	public String getPresetOptions() {
		return presetOptions;
	}

	public void setPresetOptions(String presetOptions) {
		this.presetOptions = presetOptions;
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

	public Boolean getOrdered() {
		return ordered;
	}

	public void setOrdered(Boolean ordered) {
		this.ordered = ordered;
	}

	public Boolean getDirectSignature() {
		return directSignature;
	}

	public void setDirectSignature(Boolean directSignature) {
		this.directSignature = directSignature;
	}

	/**
	 * Boxed despite the is prefix, so it returns null rather than false when unset; the same holds
	 * for isStartedFromTemplate, isStepFixed and isInformInvolvedSignersOnly.
	 */
	public Boolean isPdfOnly() {
		return pdfOnly;
	}

	public void setPdfOnly(Boolean pdfOnly) {
		this.pdfOnly = pdfOnly;
	}

	/**
	 * Unlike WorkflPfStep.isSigPosBySigner, this returns the raw boxed value, null included.
	 */
	public Boolean getSigPosBySigner() {
		return sigPosBySigner;
	}

	public void setSigPosBySigner(Boolean sigPosBySigner) {
		this.sigPosBySigner = sigPosBySigner;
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

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Long getBulkSignProcessId() {
		return bulkSignProcessId;
	}

	public void setBulkSignProcessId(Long bulkSignProcessId) {
		this.bulkSignProcessId = bulkSignProcessId;
	}

	public Long getWorkflowCollectionId() {
		return workflowCollectionId;
	}

	public void setWorkflowCollectionId(Long workflowCollectionId) {
		this.workflowCollectionId = workflowCollectionId;
	}

	public Long getClonedFrom() {
		return clonedFrom;
	}

	public void setClonedFrom(Long clonedFrom) {
		this.clonedFrom = clonedFrom;
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	public Date getScheduledStart() {
		return scheduledStart;
	}

	public void setScheduledStart(Date scheduledStart) {
		this.scheduledStart = scheduledStart;
	}

	public Boolean getReadOnly() {
		return readOnly;
	}

	public void setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Boolean getCreatedViaApi() {
		return createdViaApi;
	}

	public void setCreatedViaApi(Boolean createdViaApi) {
		this.createdViaApi = createdViaApi;
	}

	public Boolean isStartedFromTemplate() {
		return startedFromTemplate;
	}

	public void setStartedFromTemplate(Boolean startedFromTemplate) {
		this.startedFromTemplate = startedFromTemplate;
	}

	public Boolean isStepFixed() {
		return stepFixed;
	}

	public void setStepFixed(Boolean stepFixed) {
		this.stepFixed = stepFixed;
	}

	public Boolean getInactiveRemindersDisabled() {
		return inactiveRemindersDisabled;
	}

	public void setInactiveRemindersDisabled(Boolean inactiveRemindersDisabled) {
		this.inactiveRemindersDisabled = inactiveRemindersDisabled;
	}

	public Boolean getInformAllOnFinish() {
		return informAllOnFinish;
	}

	public void setInformAllOnFinish(Boolean informAllOnFinish) {
		this.informAllOnFinish = informAllOnFinish;
	}

	public Boolean isInformInvolvedSignersOnly() {
		return informInvolvedSignersOnly;
	}

	public void setInformInvolvedSignersOnly(Boolean informInvolvedSignersOnly) {
		this.informInvolvedSignersOnly = informInvolvedSignersOnly;
	}

	public Boolean getAutoAssignFirstStep() {
		return autoAssignFirstStep;
	}

	public void setAutoAssignFirstStep(Boolean autoAssignFirstStep) {
		this.autoAssignFirstStep = autoAssignFirstStep;
	}

	public Integer getDocumentAssignment() {
		return documentAssignment;
	}

	public void setDocumentAssignment(Integer documentAssignment) {
		this.documentAssignment = documentAssignment;
	}

	public Integer getSignerAssignment() {
		return signerAssignment;
	}

	public void setSignerAssignment(Integer signerAssignment) {
		this.signerAssignment = signerAssignment;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public Boolean getSignerCanChangeSigPos() {
		return signerCanChangeSigPos;
	}

	public void setSignerCanChangeSigPos(Boolean signerCanChangeSigPos) {
		this.signerCanChangeSigPos = signerCanChangeSigPos;
	}

	public Boolean getStepIndependent() {
		return stepIndependent;
	}

	public void setStepIndependent(Boolean stepIndependent) {
		this.stepIndependent = stepIndependent;
	}

	public Boolean getStarterIsSigner() {
		return starterIsSigner;
	}

	public void setStarterIsSigner(Boolean starterIsSigner) {
		this.starterIsSigner = starterIsSigner;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public WorkflPfStep getCurrentStep() {
		return currentStep;
	}

	/**
	 * Does not touch currentStepId; set both when moving to another step.
	 */
	public void setCurrentStep(WorkflPfStep currentStep) {
		this.currentStep = currentStep;
	}

	public Long getManagedBy() {
		return managedBy;
	}

	public void setManagedBy(Long managedBy) {
		this.managedBy = managedBy;
	}

	public Long getObservedBy() {
		return observedBy;
	}

	public void setObservedBy(Long observedBy) {
		this.observedBy = observedBy;
	}

	/**
	 * Returns the live map, so callers add and remove entries on this portfolio directly.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	/**
	 * Replaces the map itself: the caller's map is shared, not copied, and passing null makes
	 * getProperties return null.
	 */
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * Whether the user started this portfolio.
	 */
	public boolean isStarter(Long userIdId) {
		// A null argument never matches, even when no starter is set. Example: with starter 7,
		// isStarter(7L) is true, isStarter(8L) false and isStarter(null) false; Long.equals
		// compares values, so ids above 127 held in different Long objects still match, where ==
		// would not.
		return userIdId != null && userIdId.equals(starterUserIdId);
	}

	/**
	 * Whether the user signs this portfolio as its starter (its starter is one of its signers).
	 */
	public boolean isSigner(Long userIdId) {
		// Both conditions must hold. Example: with starterIsSigner null or FALSE the result is
		// false for every user; with TRUE and starter 7 it is true only for 7.
		return Boolean.TRUE.equals(starterIsSigner) && isStarter(userIdId);
	}
}
