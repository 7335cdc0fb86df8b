/*
 * Holds one revision of a portfolio document as a flat record: links to its portfolio and
 * document, a revision number, signed flags, type and category codes, and both the revision
 * content and the PDF as raw bytes next to a path and a size. The defAttributes override returns
 * the fixed list of attribute names for this type. Every listed field has a plain getter and
 * setter with no checks, so any value may be null. The two transient byte arrays, data and
 * signatureData, are not in that list.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A revision of a portfolio document: the signed or sealed state of it at one point.
 */
public class WorkflRevsnDoc extends BaseConfig {

	/**
	 * Fixed version id for Java serialization; serialized instances stay readable as long as this
	 * value is unchanged.
	 */
	private static final long serialVersionUID = 20250301001L;

	/**
	 * defAttributes returns this static array itself, not a copy, so callers must not alter its
	 * elements. The entries name, description, dateCreated and createdBy have no field declared in
	 * this class.
	 */
	private static final String[] attributeNames = {
			"portfolioId",
			"documentId",
			"name",
			"description",
			"fileName",
			"filePath",
			"revision",
			"externallySigned",
			"signed",
			"documentType",
			"docCategory",
			"revisionContent",
			"revisionContentPath",
			"revisionContentSize",
			"pdfData",
			"pdfDataPath",
			"pdfDataSize",
			"transactionId",
			"confId",
			"docName",
			"dateCreated",
			"createdBy"
	};

	private Long portfolioId;
	private Long documentId;
	private String fileName;
	private String filePath;
	private Integer revision;
	private Boolean externallySigned;
	private Boolean signed;
	private Integer documentType;
	private Integer docCategory;
	/**
	 * The content bytes, its path and its size are independent fields, and no setter derives one
	 * from another, so setting the bytes leaves path and size as they were and callers must keep
	 * the three consistent.
	 */
	private byte[] revisionContent;
	private String revisionContentPath;
	private Long revisionContentSize;
	/**
	 * Same three-part layout as the revision content: bytes, path and size, each set separately.
	 */
	private byte[] pdfData;
	private String pdfDataPath;
	private Long pdfDataSize;
	private String transactionId;
	private Long confId;
	private String docName;
	/**
	 * Transient, so Java serialization skips these bytes, and they are absent from attributeNames,
	 * so they live only in the object in memory.
	 */
	private transient byte[] data;
	private transient byte[] signatureData;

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

	public Long getDocumentId() {
		return documentId;
	}

	public void setDocumentId(Long documentId) {
		this.documentId = documentId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Integer getRevision() {
		return revision;
	}

	public void setRevision(Integer revision) {
		this.revision = revision;
	}

	public Boolean getExternallySigned() {
		return externallySigned;
	}

	public void setExternallySigned(Boolean externallySigned) {
		this.externallySigned = externallySigned;
	}

	public Boolean getSigned() {
		return signed;
	}

	public void setSigned(Boolean signed) {
		this.signed = signed;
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

	public byte[] getRevisionContent() {
		return revisionContent;
	}

	public void setRevisionContent(byte[] revisionContent) {
		this.revisionContent = revisionContent;
	}

	public String getRevisionContentPath() {
		return revisionContentPath;
	}

	public void setRevisionContentPath(String revisionContentPath) {
		this.revisionContentPath = revisionContentPath;
	}

	public Long getRevisionContentSize() {
		return revisionContentSize;
	}

	public void setRevisionContentSize(Long revisionContentSize) {
		this.revisionContentSize = revisionContentSize;
	}

	public byte[] getPdfData() {
		return pdfData;
	}

	public void setPdfData(byte[] pdfData) {
		this.pdfData = pdfData;
	}

	public String getPdfDataPath() {
		return pdfDataPath;
	}

	public void setPdfDataPath(String pdfDataPath) {
		this.pdfDataPath = pdfDataPath;
	}

	public Long getPdfDataSize() {
		return pdfDataSize;
	}

	public void setPdfDataSize(Long pdfDataSize) {
		this.pdfDataSize = pdfDataSize;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public Long getConfId() {
		return confId;
	}

	public void setConfId(Long confId) {
		this.confId = confId;
	}

	public String getDocName() {
		return docName;
	}

	public void setDocName(String docName) {
		this.docName = docName;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Stores the caller's array without copying, and getData returns that same reference, so
	 * changes made through either one show in the other.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getSignatureData() {
		return signatureData;
	}

	public void setSignatureData(byte[] signatureData) {
		this.signatureData = signatureData;
	}
}
