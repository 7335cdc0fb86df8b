/*
 * Carries one document through a secPKI signing or verification request: the document or its hash
 * with the hash algorithm name, the signature and its archive hashes, a timestamp, evidence
 * records, OCSP responses and extra data, access rights, PDF annotations and form fields, and
 * XML-DSig placement settings. ReqSign and ReqVerifySignature each hold an array of these. Every
 * member is a field with a plain getter and setter; nothing is checked, derived or copied, so the
 * caller decides which fields a given operation needs.
 */
package welroren.secpki.bo;

import java.io.Serializable;

import welroren.pdf.PDFAnnotationDataItem;
import welroren.pdf.formfield.PDFFormFieldDataItem;

/**
 * A document to be signed or verified by the secPKI signature service, with its signature and the data that came with it.
 */
public class DocumentSig implements Serializable
{
	/**
	 * Fixed at 1, so Java serialization accepts streams of this class across field changes; fields
	 * missing from a stream come back as null, false or 0.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Null unless set; its meaning is given at its accessor near the end of the class.
	 */
	private String nonPDFAComplianceDetails;

	private String description;
	private byte[] document;
	/**
	 * Boxed, so null means no id has been set, where a primitive would read 0.
	 */
	private Long documentID;
	private byte[] documentHash;
	/**
	 * Stored apart from documentHash; the two are set and read separately, and neither is derived
	 * from the other.
	 */
	private String docHashAlgName;
	private DocumentHashCollection documentHashCollection;
	private byte[] documentArchiveHash;
	private byte[] signature;
	private byte[] signatureArchiveHash;
	private String signatureFileName;
	/**
	 * Primitive int, so an unset format type reads as 0.
	 */
	private int signatureFormatType;
	private String signatureID;
	/**
	 * Null when no signer info index has been set.
	 */
	private Integer signerInfoIndex;
	private byte[] timestamp;
	/**
	 * One byte array per evidence record; ocspResponses and extData below have the same two-level
	 * shape.
	 */
	private byte[][] evidenceRecords;
	private byte[][] ocspResponses;
	private byte[][] extData;
	/**
	 * accessRight and accessRightArray are separate fields; setting one does not change the other.
	 */
	private String accessRight;
	private String[] accessRightArray;
	/**
	 * Named with a capital prefix; its accessors are getPDFAnnotations and setPDFAnnotations.
	 */
	private PDFAnnotationDataItem[] PDFAnnotations;
	private PDFFormFieldDataItem[] pdfFormFields;
	/**
	 * False unless set; read through getPdfFormFieldsReadOnly rather than an is accessor.
	 */
	private boolean pdfFormFieldsReadOnly;
	/**
	 * False unless set; read through isPssPadding.
	 */
	private boolean pssPadding;
	/**
	 * The four XML-DSig strings are kept exactly as given, each null when unset.
	 */
	private String xmlDSigReferenceUri;
	private String xmlDSigNodePath;
	private String xmlDSigNameSpaceName;
	private String xmlDSigTransformFilter;
	/**
	 * False unless set; read through isUseLegacyEtsiTs101903Format.
	 */
	private boolean useLegacyEtsiTs101903Format;

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getDocument()
	{
		return document;
	}

	/**
	 * Stores the caller's array itself; later changes the caller makes to it show in this object,
	 * as with every byte-array setter here.
	 */
	public void setDocument(byte[] document)
	{
		this.document = document;
	}

	public Long getDocumentID()
	{
		return documentID;
	}

	public void setDocumentID(Long documentID)
	{
		this.documentID = documentID;
	}

	public byte[] getDocumentHash()
	{
		return documentHash;
	}

	public void setDocumentHash(byte[] documentHash)
	{
		this.documentHash = documentHash;
	}

	public String getDocHashAlgName()
	{
		return docHashAlgName;
	}

	public void setDocHashAlgName(String docHashAlgName)
	{
		this.docHashAlgName = docHashAlgName;
	}

	public DocumentHashCollection getDocumentHashCollection()
	{
		return documentHashCollection;
	}

	/**
	 * Keeps the reference passed in; the collection is not copied.
	 */
	public void setDocumentHashCollection(DocumentHashCollection documentHashCollection)
	{
		this.documentHashCollection = documentHashCollection;
	}

	public byte[] getDocumentArchiveHash()
	{
		return documentArchiveHash;
	}

	public void setDocumentArchiveHash(byte[] documentArchiveHash)
	{
		this.documentArchiveHash = documentArchiveHash;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

	public byte[] getSignatureArchiveHash()
	{
		return signatureArchiveHash;
	}

	public void setSignatureArchiveHash(byte[] signatureArchiveHash)
	{
		this.signatureArchiveHash = signatureArchiveHash;
	}

	public String getSignatureFileName()
	{
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName)
	{
		this.signatureFileName = signatureFileName;
	}

	public int getSignatureFormatType()
	{
		return signatureFormatType;
	}

	public void setSignatureFormatType(int signatureFormatType)
	{
		this.signatureFormatType = signatureFormatType;
	}

	public String getSignatureID()
	{
		return signatureID;
	}

	public void setSignatureID(String signatureID)
	{
		this.signatureID = signatureID;
	}

	public Integer getSignerInfoIndex()
	{
		return signerInfoIndex;
	}

	public void setSignerInfoIndex(Integer signerInfoIndex)
	{
		this.signerInfoIndex = signerInfoIndex;
	}

	public byte[] getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(byte[] timestamp)
	{
		this.timestamp = timestamp;
	}

	public byte[][] getEvidenceRecords()
	{
		return evidenceRecords;
	}

	public void setEvidenceRecords(byte[][] evidenceRecords)
	{
		this.evidenceRecords = evidenceRecords;
	}

	public byte[][] getOcspResponses()
	{
		return ocspResponses;
	}

	public void setOcspResponses(byte[][] ocspResponses)
	{
		this.ocspResponses = ocspResponses;
	}

	public byte[][] getExtData()
	{
		return extData;
	}

	public void setExtData(byte[][] extData)
	{
		this.extData = extData;
	}

	public String getAccessRight()
	{
		return accessRight;
	}

	public void setAccessRight(String accessRight)
	{
		this.accessRight = accessRight;
	}

	public String[] getAccessRightArray()
	{
		return accessRightArray;
	}

	public void setAccessRightArray(String[] accessRightArray)
	{
		this.accessRightArray = accessRightArray;
	}

	public PDFAnnotationDataItem[] getPDFAnnotations()
	{
		return PDFAnnotations;
	}

	public void setPDFAnnotations(PDFAnnotationDataItem[] PDFAnnotations)
	{
		this.PDFAnnotations = PDFAnnotations;
	}

	public PDFFormFieldDataItem[] getPdfFormFields()
	{
		return pdfFormFields;
	}

	public void setPdfFormFields(PDFFormFieldDataItem[] pdfFormFields)
	{
		this.pdfFormFields = pdfFormFields;
	}

	public boolean getPdfFormFieldsReadOnly()
	{
		return pdfFormFieldsReadOnly;
	}

	public void setPdfFormFieldsReadOnly(boolean pdfFormFieldsReadOnly)
	{
		this.pdfFormFieldsReadOnly = pdfFormFieldsReadOnly;
	}

	public boolean isPssPadding()
	{
		return pssPadding;
	}

	public void setPssPadding(boolean pssPadding)
	{
		this.pssPadding = pssPadding;
	}

	public String getXmlDSigReferenceUri()
	{
		return xmlDSigReferenceUri;
	}

	public void setXmlDSigReferenceUri(String xmlDSigReferenceUri)
	{
		this.xmlDSigReferenceUri = xmlDSigReferenceUri;
	}

	public String getXmlDSigNodePath()
	{
		return xmlDSigNodePath;
	}

	public void setXmlDSigNodePath(String xmlDSigNodePath)
	{
		this.xmlDSigNodePath = xmlDSigNodePath;
	}

	public String getXmlDSigNameSpaceName()
	{
		return xmlDSigNameSpaceName;
	}

	public void setXmlDSigNameSpaceName(String xmlDSigNameSpaceName)
	{
		this.xmlDSigNameSpaceName = xmlDSigNameSpaceName;
	}

	public String getXmlDSigTransformFilter()
	{
		return xmlDSigTransformFilter;
	}

	public void setXmlDSigTransformFilter(String xmlDSigTransformFilter)
	{
		this.xmlDSigTransformFilter = xmlDSigTransformFilter;
	}

	public boolean isUseLegacyEtsiTs101903Format()
	{
		return useLegacyEtsiTs101903Format;
	}

	public void setUseLegacyEtsiTs101903Format(boolean useLegacyEtsiTs101903Format)
	{
		this.useLegacyEtsiTs101903Format = useLegacyEtsiTs101903Format;
	}

	/**
	 * Why the signed PDF document does not comply with PDF/A, where that was required; else null.
	 */
	public String getNonPDFAComplianceDetails()
	{
		return nonPDFAComplianceDetails;
	}

	public void setNonPDFAComplianceDetails(String nonPDFAComplianceDetails)
	{
		this.nonPDFAComplianceDetails = nonPDFAComplianceDetails;
	}
}
