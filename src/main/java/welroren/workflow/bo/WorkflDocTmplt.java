/*
 * Describes a document template attached to a workflow: its bytes or stored file name, type,
 * index, page and signature counts, form link, and flags for use and signing in the workflow. It
 * serves as both DocTemplate and DocumentRecord. The record side forwards to template fields where
 * one fits (getFileName, getBytes, getStoredData, getEntityId, getDescriptionText) and otherwise
 * returns null or a fixed false. validate caps the text fields and requires workflDocTypeId.
 */
package welroren.workflow.bo;

import java.util.Date;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BaseConfig;
import welroren.secsignerext.DocTemplate;
import welroren.secsignersigg.ValidationException2;

public class WorkflDocTmplt extends BaseConfig implements DocTemplate, welroren.secsignersigg.DocumentRecord {

	private static final long serialVersionUID = 20240829001L;

	private Long workflowId;
	private Long workflDocPatternId;
	private Integer workflowDocIndex;
	private String workflowDocType;
	private String note;
	private String description;
	private byte[] document;
	private Integer workflDocTypeId;
	private String docStoredFileName;
	private Long formId;
	private Integer numberOfPages;
	private Integer numberOfSignatures;
	private String formFields;
	private Boolean useInWorkflow;
	private Boolean signInWorkflow;
	private Long formInstanceId;
	private Date dateCreated;
	private String documentName;
	/**
	 * Set independently of document; nothing here derives it from the byte array's length.
	 */
	private Long documentSize;
	/**
	 * Validated like the other short texts, but not in defaultAttributes.
	 */
	private String comment;

	/**
	 * workflDocTypeID, with its capital D, matches the field workflDocTypeId only when names are
	 * compared ignoring case.
	 */
	private static final String[] defaultAttributes = new String[] {
			"workflowId",
			"workflDocPatternId",
			"workflowDocIndex",
			"workflowDocType",
			"description",
			"note",
			"documentName",
			"document",
			"documentSize",
			"docStoredFileName",
			"numberOfPages",
			"numberOfSignatures",
			"formFields",
			"useInWorkflow",
			"signInWorkflow",
			"formId",
			"dateCreated",
			"formInstanceId",
			"workflDocTypeID"
	};
	
	/**
	 * Held on the object only; it is not among defaultAttributes.
	 */
	private WorkflDocAccess docAccess;

	@Override
	public String[] defAttributes() {
		return defaultAttributes;
	}

	@Override
	public void validate() throws ValidationException2 {
		// The checks run in order and the first failure throws; null text passes every length
		// check.
		String value = getDescription();
		if (value != null && value.length() > 255)
			throw new ValidationException2(this, "documentName", BoErrorType.VALUE_TOO_LONG, 255);

		value = getWorkflowDocType();
		if (value != null && value.length() > 255)
			throw new ValidationException2(this, "workflowDocType", BoErrorType.VALUE_TOO_LONG, 255);

		// The comment is reported as Description.
		value = getComment();
		if (value != null && value.length() > 255)
			throw new ValidationException2(this, "Description", BoErrorType.VALUE_TOO_LONG, 255);

		value = getNote();
		// The note may hold up to 4000 characters, against 255 for the other texts; a
		// 4001-character note fails.
		if (value != null && value.length() > 4000)
			throw new ValidationException2(this, "Note", BoErrorType.VALUE_TOO_LONG, 4000);

		// Checked last, so a missing type id is reported only when all text limits hold.
		if (getWorkflDocTypeId() == null)
			throw new ValidationException2(this, "WorkflDocTypeID", BoErrorType.VALUE_MISSING);
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	public Long getDocumentSize() {
		return documentSize;
	}

	public void setDocumentSize(Long documentSize) {
		this.documentSize = documentSize;
	}

	public void setWorkflowId(Long workflowId) {
		this.workflowId = workflowId;
	}

	@Override
	public Long getWorkflDocPatternId() {
		return this.workflDocPatternId;
	}

	@Override
	public void setWorkflDocPatternId(Long workflDocPatternId) {
		this.workflDocPatternId = workflDocPatternId;
	}
	
	public void setWorkflowDocIndex(Integer workflowDocIndex) {
		this.workflowDocIndex = workflowDocIndex;
	}

	public String getWorkflowDocType() {
		return workflowDocType;
	}

	public void setWorkflowDocType(String workflowDocType) {
		this.workflowDocType = workflowDocType;
	}

	@Override
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	@Override
	public Integer getWorkflDocTypeId() {
		return workflDocTypeId;
	}
	
	@Override
	public void setWorkflDocTypeId(Integer workflDocTypeId) {
		this.workflDocTypeId = workflDocTypeId;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}
	
	/**
	 * getStoredDocument and getDocumentFileName return null; the stored name is available only
	 * through getDocStoredFileName and getStoredData.
	 */
	@Override
	public byte[] getStoredDocument() {
		return null;
	}
		
	@Override
	public String getDocumentFileName() {
		return null;
	}
		
	@Override
	public String getDocStoredFileName() {
		return docStoredFileName;
	}
	
	public void setDocStoredFileName(String docStoredFileName) {
		this.docStoredFileName = docStoredFileName;
	}
	
	@Override
	public Long getFormId() {
		return formId;
	}
	
	public void setFormId(Long formId) {
		this.formId = formId;
	}
	
	public void setNumberOfPages(Integer numberOfPages) {
		this.numberOfPages = numberOfPages;
	}
	
	public void setNumberOfSignatures(Integer numberOfSignatures) {
		this.numberOfSignatures = numberOfSignatures;
	}
	
	public String getFormFields() {
		return formFields;
	}
	
	public void setFormFields(String formFields) {
		this.formFields = formFields;
	}	
	
	public Boolean getUseInWorkflow() {
		return useInWorkflow;
	}
	
	public void setUseInWorkflow(Boolean useInWorkflow) {
		this.useInWorkflow = useInWorkflow;
	}
	
	public Boolean getSignInWorkflow() {
		return signInWorkflow;
	}
	
	public void setSignInWorkflow(Boolean signInWorkflow) {
		this.signInWorkflow = signInWorkflow;
	}
	
	public WorkflDocAccess getDocAccess() {
		return docAccess;
	}
	
	public void setDocAccess(WorkflDocAccess docAccess) {
		this.docAccess = docAccess;
	}

	@Override
	public Long getFormInstanceId() {
		return formInstanceId;
	}

	public void setFormInstanceId(Long formInstanceId) {
		this.formInstanceId = formInstanceId;
	}

	@Override
	public Date getDateCreated() {
		return dateCreated;
	}
	
	@Override
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	@Override
	public Long getEntityId() {
		// The entity id is the inherited id of this row.
		return getId();
	}

	@Override
	public Long getParentId() {
		// Returns null: no parent id is kept here.
		return null;
	}

	@Override
	public String getDescriptionText() {
		return description;
	}

	@Override
	public byte[] getDocumentData() {
		// Record-side document data, hash and type are all null here; the bytes are reachable
		// through getDocument or getBytes.
		return null;
	}

	@Override
	public String getDocumentHash() {
		return null;
	}

	@Override
	public String getDocumentType() {
		return null;
	}

	@Override
	public Long getWorkflowStepId() {
		return null;
	}

	@Override
	public WorkflPfDocAccess getPfDocAccess(Long wflPfTransactionId) {
		return null;
	}

	@Override
	@Nullable
	public Map<Long, WorkflPfDocAccess> getPfDocAccessMap() {
		return null;
	}

	@Override
	public Boolean isSignInWorkflow() {
		// Returns the same Boolean as getSignInWorkflow, so it may be null.
		return signInWorkflow;
	}

	@Override
	public Boolean isDeleted() {
		// A template always reports itself as not deleted.
		return Boolean.FALSE;
	}

	@Override
	public boolean isTemplate() {
		return false;
	}

	@Override
	public DocTemplate asDocTemplate() {
		// Returns this object itself, not a copy.
		return this;
	}

	/**
	 * None: a template's document belongs to its workflow, not to a portfolio.
	 */
	@Override
	public Long getWorkflPortfolioId() {
		return null;
	}

	@Override
	public void copyFrom(DocTemplate docTemplate) {

	}

	@Override
	public Long getOwnerId() {
		// Null: no owner id is kept on a template.
		return null;
	}
	

	@Override
	public String getFileName() {
		// getFileName, getBytes and getStoredData map the record's name, bytes and stored data
		// onto documentName, document and docStoredFileName.
		return getDocumentName();
	}

	@Override
	public byte[] getBytes() {
		return getDocument();
	}

	@Override
	public String getStoredData() {
		return getDocStoredFileName();
	}

	/** A template document comes with no signature. */
	@Override
	public byte[] getSignature() {
		return null;
	}

	/** Null: a template's document is not signed. */
	@Override
	public String getSignatureFileName() {
		return null;
	}
}
