/*
 * Holds one portfolio document with three byte contents (current, original and template), each
 * paired with path or size fields, plus typing, signing and revocation data. It implements
 * WorkflowDocumentRecord by forwarding the interface methods to its own fields: getBytes to
 * content, getStoredData to storagePath, getSignature to userSignedData, and getWorkflPortfolioId
 * to portfolioId. setDocumentRecord copies another record's bytes into originalContent. contextId
 * is the one field missing from the attribute list, and validate limits note and annotationData to
 * 4000 characters each.
 */
package welroren.workflow.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;
import welroren.secsignersigg.ValidationException2;

/**
 * A document of a portfolio: its content, original and template content, and signing data.
 */
public class WorkflDocument extends BaseConfig implements welroren.secsignerext.WorkflowDocumentRecord {

	private static final long serialVersionUID = 20250301001L;

	/**
	 * Lists every stored field except contextId. name, description, dateCreated and createdBy
	 * appear here without fields in this class.
	 */
	private static final String[] attributeNames = {
			"portfolioId",
			"name",
			"description",
			"note",
			"fileName",
			"originalFileName",
			"content",
			"storagePath",
			"contentSize",
			"originalContent",
			"originalContentPath",
			"templateContent",
			"templatePath",
			"templateSize",
			"templateFileName",
			"isTemplate",
			"toolType",
			"binaryDocTypeId",
			"documentType",
			"docCategory",
			"formId",
			"patternId",
			"index",
			"annotationData",
			"signaturePath",
			"userSignedData",
			"userSignedDataName",
			"signable",
			"invalidated",
			"revocationComment",
			"revocationDate",
			"revokedBy",
			"storageId",
			"action",
			"version",
			"dateCreated",
			"createdBy"
	};

	private Long portfolioId;
	private String note;
	private String fileName;
	private String originalFileName;
	/**
	 * Byte arrays are stored and returned as the same array object without copying, so a change a
	 * caller makes to the array shows up in this document.
	 */
	private byte[] content;
	private String storagePath;
	private Long contentSize;
	private byte[] originalContent;
	private String originalContentPath;
	private byte[] templateContent;
	private String templatePath;
	private Long templateSize;
	private String templateFileName;
	private Boolean isTemplate;
	private Integer toolType;
	private Long binaryDocTypeId;
	private Integer documentType;
	private Integer docCategory;
	private Long formId;
	private Long patternId;
	/**
	 * The index is a nullable Integer and gets no range check here.
	 */
	private Integer index;
	/**
	 * This text is bounded by validate, and its format is not parsed in this class.
	 */
	private String annotationData;
	private String signaturePath;
	private byte[] userSignedData;
	private String userSignedDataName;
	/**
	 * Stored as a raw Boolean, and unlike WorkflDocAccess.canSign, no null-safe reading of it is
	 * offered here.
	 */
	private Boolean signable;
	private Boolean invalidated;
	private String revocationComment;
	private Date revocationDate;
	private Long revokedBy;
	private Long storageId;
	private Integer action;
	private Integer version;
	/** The workflow context of the document's portfolio (no column; set by the one who loads it). */
	private Long contextId;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException2 {
		// Both free-text fields share the 4000-character limit, so an annotationData of 4001
		// characters exceeds it.
		super.validate();
		checkMaxLength("note", note, 4000);
		checkMaxLength("annotationData", annotationData, 4000);
	}

	public Long getPortfolioId() {
		return portfolioId;
	}

	@Override
	public Long getWorkflPortfolioId() {
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

	/**
	 * contentSize is set separately from content and is not derived from the array length here, so
	 * the two can differ unless the caller keeps them in step.
	 */
	public Long getContentSize() {
		return contentSize;
	}

	public void setContentSize(Long contentSize) {
		this.contentSize = contentSize;
	}

	public byte[] getOriginalContent() {
		return originalContent;
	}

	public void setOriginalContent(byte[] originalContent) {
		this.originalContent = originalContent;
	}

	public String getOriginalContentPath() {
		return originalContentPath;
	}

	public void setOriginalContentPath(String originalContentPath) {
		this.originalContentPath = originalContentPath;
	}

	public byte[] getTemplateContent() {
		return templateContent;
	}

	public void setTemplateContent(byte[] templateContent) {
		this.templateContent = templateContent;
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public void setTemplatePath(String templatePath) {
		this.templatePath = templatePath;
	}

	public Long getTemplateSize() {
		return templateSize;
	}

	/**
	 * Like contentSize, this value is not derived from templateContent.
	 */
	public void setTemplateSize(Long templateSize) {
		this.templateSize = templateSize;
	}

	public String getTemplateFileName() {
		return templateFileName;
	}

	public void setTemplateFileName(String templateFileName) {
		this.templateFileName = templateFileName;
	}

	public Boolean getIsTemplate() {
		return isTemplate;
	}

	public void setIsTemplate(Boolean isTemplate) {
		this.isTemplate = isTemplate;
	}

	public Integer getToolType() {
		return toolType;
	}

	public void setToolType(Integer toolType) {
		this.toolType = toolType;
	}

	public Long getBinaryDocTypeId() {
		return binaryDocTypeId;
	}

	public void setBinaryDocTypeId(Long binaryDocTypeId) {
		this.binaryDocTypeId = binaryDocTypeId;
	}

	public Integer getDocumentType() {
		return documentType;
	}

	public void setDocumentType(Integer documentType) {
		this.documentType = documentType;
	}

	public Integer getDocCategory() {
		return docCategory;
	}

	public void setDocCategory(Integer docCategory) {
		this.docCategory = docCategory;
	}

	public Long getFormId() {
		return formId;
	}

	public void setFormId(Long formId) {
		this.formId = formId;
	}

	public Long getPatternId() {
		return patternId;
	}

	public void setPatternId(Long patternId) {
		this.patternId = patternId;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(Integer index) {
		this.index = index;
	}

	public String getAnnotationData() {
		return annotationData;
	}

	public void setAnnotationData(String annotationData) {
		this.annotationData = annotationData;
	}

	public String getSignaturePath() {
		return signaturePath;
	}

	public void setSignaturePath(String signaturePath) {
		this.signaturePath = signaturePath;
	}

	public byte[] getUserSignedData() {
		return userSignedData;
	}

	public void setUserSignedData(byte[] userSignedData) {
		this.userSignedData = userSignedData;
	}

	public String getUserSignedDataName() {
		return userSignedDataName;
	}

	public void setUserSignedDataName(String userSignedDataName) {
		this.userSignedDataName = userSignedDataName;
	}

	public Boolean getSignable() {
		return signable;
	}

	public void setSignable(Boolean signable) {
		this.signable = signable;
	}

	/**
	 * A nullable flag. Nothing here keeps it consistent with revocationComment, revocationDate and
	 * revokedBy, which are separate fields.
	 */
	public Boolean getInvalidated() {
		return invalidated;
	}

	public void setInvalidated(Boolean invalidated) {
		this.invalidated = invalidated;
	}

	public String getRevocationComment() {
		return revocationComment;
	}

	public void setRevocationComment(String revocationComment) {
		this.revocationComment = revocationComment;
	}

	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public Long getRevokedBy() {
		return revokedBy;
	}

	public void setRevokedBy(Long revokedBy) {
		this.revokedBy = revokedBy;
	}

	public Long getStorageId() {
		return storageId;
	}

	public void setStorageId(Long storageId) {
		this.storageId = storageId;
	}

	public Integer getAction() {
		return action;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Returns null until setContextId is called on this instance.
	 */
	public Long getContextId() {
		return contextId;
	}

	public void setContextId(Long contextId) {
		this.contextId = contextId;
	}

	/**
	 * Takes the original content of the record the document was made from; null clears it.
	 */
	public void setDocumentRecord(welroren.secsignersigg.DocumentRecord record) {
		// Copies only the record's byte array into originalContent; the content, paths and names
		// of this document stay as they were. For example, a record whose getBytes returns a
		// 10-byte array leaves originalContent holding that same array, and this document's
		// getBytes still returns content.
		setOriginalContent(record == null ? null : record.getBytes());
	}

	@Override
	public byte[] getBytes() {
		// The interface bytes are the current content, not originalContent or templateContent, and
		// are null if content was never set.
		return getContent();
	}

	@Override
	public String getStoredData() {
		// Reports storagePath as the stored data, not originalContentPath or templatePath.
		return getStoragePath();
	}

	@Override
	public byte[] getSignature() {
		// The signature is the userSignedData array itself, returned without copying.
		return getUserSignedData();
	}

	/** The file name of the signed document (the user signed data), or null. */
	@Override
	public String getSignatureFileName() {
		// Reads the field directly, so it always matches getUserSignedDataName.
		return userSignedDataName;
	}
}
