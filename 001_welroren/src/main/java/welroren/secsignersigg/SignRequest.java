package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * <p>A request to a signer to sign one document: the document (in memory or as a stream), the
 * options of the signature, and after signing the signature with the reports of its check.
 */
public class SignRequest
{
	private final byte[] document;

	private final DocumentStream documentStream;

	private final List<VerificationReport> verificationReports = new ArrayList<>();

	/** A signature the new one is added to as a further signer, or null */
	private byte[] oldSignature;

	/** The name of the document's file */
	private String documentFileName;

	/** The name of the signature's file */
	private String signatureFileName;

	/** The hash algorithm, e.g. SHA-256; null for the signer's default */
	private String hashAlgorithm;

	/** Whether RSA signatures use PSS padding */
	private boolean pssPadding;

	/** Whether the signature carries the signer's certificate */
	private boolean includeSignersCertificate = true;

	/** The DER encoding of the certificate to sign with, or null for the signer's */
	private byte[] certificate;

	/** Whether the signature envelops the document (.p7m) */
	private boolean p7mFormat;

	/** Whether a PDF signature is put into the PDF */
	private boolean includeSignatureIntoPDF = true;

	/** The signature format (see SignatureRecord) */
	private int signatureFormatType;

	/** Whether the request only verifies the old signature */
	private boolean verifyOnly;

	/** The id of an XML signature */
	private String signatureID;

	/** The reference URI of an XML signature */
	private String xmlDSigReferenceUri;

	/** The name space of the element an XML signature is put into */
	private String xmlDSigNameSpaceName;

	/** The path of the element an XML signature is put into */
	private String xmlDSigNodePath;

	/** The XPath filter of an XML signature's transform */
	private String xmlDSigTransformFilter;

	/** The transform of an XML signature */
	private int xmlDSigTransformType;

	/** The visible annotations of a PDF signature, or null */
	private PDFAnnotationDataItem[] pdfAnnotations;

	/** The name of the signing application */
	private String applicationName;

	/** The version of the signing application */
	private String applicationVersion;

	/** The signature made, or null before signing */
	private byte[] signature;

	/**
	 * @param connection the database connection of a signing on the server; the desktop's signers
	 *                   take none (null)
	 */
	public SignRequest(byte[] document, Connection connection)
	{
		this.document = document;
		this.documentStream = null;
	}

	public SignRequest(DocumentStream documentStream, Connection connection)
	{
		this.document = null;
		this.documentStream = documentStream;
	}

	/**
	 * A request to sign a document by its hashes (the document itself is not at hand).
	 */
	public SignRequest(DocHashCollection documentHashes, Connection connection)
	{
		this.document = null;
		this.documentStream = null;
		this.documentHashes = documentHashes;
	}

	/** The document's hashes, for a request to sign by hash; else null */
	private DocHashCollection documentHashes;

	/** The org the signature is made for */
	private Long orgId;

	/** Whether the signed PDF document must comply with PDF/A */
	private boolean pdfAComplianceRequired;

	/** Why the signed PDF document does not comply with PDF/A, where it was required; else null */
	private String nonPDFAComplianceDetails;

	/** Whether the signature carries the signing time (a signed attribute) */
	private boolean includeSigningTime = true;

	/** Whether an XML signature takes the legacy form of ETSI TS 101 903 */
	private boolean useLegacyEtsiTs101903Format;

	/** Form field values to fill into a PDF document before it is signed, or null */
	private PdfFormField[] pdfFormFields;

	/** Whether the form fields of a signed PDF document are locked */
	private boolean pdfFormFieldsReadOnly;

	/** The user who started the request, or null */
	private Long requestStartedByUserIdId;

	public DocHashCollection getDocumentHashes()
	{
		return documentHashes;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public boolean isPdfAComplianceRequired()
	{
		return pdfAComplianceRequired;
	}

	public void setPdfAComplianceRequired(boolean pdfAComplianceRequired)
	{
		this.pdfAComplianceRequired = pdfAComplianceRequired;
	}

	public String getNonPDFAComplianceDetails()
	{
		return nonPDFAComplianceDetails;
	}

	public void setNonPDFAComplianceDetails(String nonPDFAComplianceDetails)
	{
		this.nonPDFAComplianceDetails = nonPDFAComplianceDetails;
	}

	public boolean isIncludeSigningTime()
	{
		return includeSigningTime;
	}

	public void setIncludeSigningTime(boolean includeSigningTime)
	{
		this.includeSigningTime = includeSigningTime;
	}

	public boolean isUseLegacyEtsiTs101903Format()
	{
		return useLegacyEtsiTs101903Format;
	}

	public void setUseLegacyEtsiTs101903Format(boolean useLegacyEtsiTs101903Format)
	{
		this.useLegacyEtsiTs101903Format = useLegacyEtsiTs101903Format;
	}

	public PdfFormField[] getPdfFormFields()
	{
		return pdfFormFields;
	}

	public void setPdfFormFields(PdfFormField[] pdfFormFields)
	{
		this.pdfFormFields = pdfFormFields;
	}

	public boolean isPdfFormFieldsReadOnly()
	{
		return pdfFormFieldsReadOnly;
	}

	public void setPdfFormFieldsReadOnly(boolean pdfFormFieldsReadOnly)
	{
		this.pdfFormFieldsReadOnly = pdfFormFieldsReadOnly;
	}

	public Long getRequestStartedByUserIdId()
	{
		return requestStartedByUserIdId;
	}

	public void setRequestStartedByUserIdId(Long requestStartedByUserIdId)
	{
		this.requestStartedByUserIdId = requestStartedByUserIdId;
	}

	public byte[] getDocument()
	{
		return document;
	}

	public DocumentStream getDocumentStream()
	{
		return documentStream;
	}

	/**
	 * @return the document's bytes, read from its stream if it has no bytes
	 */
	public byte[] readDocument() throws IOException
	{
		if (null != document || null == documentStream)
		{
			return document;
		}
		try (InputStream in = documentStream.openStream())
		{
			return in.readAllBytes();
		}
	}

	public List<VerificationReport> getVerificationReports()
	{
		return verificationReports;
	}

	public void addVerificationReport(VerificationReport report)
	{
		verificationReports.add(report);
	}

	public byte[] getOldSignature()
	{
		return oldSignature;
	}

	public void setOldSignature(byte[] oldSignature)
	{
		this.oldSignature = oldSignature;
	}

	public String getDocumentFileName()
	{
		return documentFileName;
	}

	public void setDocumentFileName(String documentFileName)
	{
		this.documentFileName = documentFileName;
	}

	public String getSignatureFileName()
	{
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName)
	{
		this.signatureFileName = signatureFileName;
	}

	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	public void setHashAlgorithm(String hashAlgorithm)
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	public boolean isPssPadding()
	{
		return pssPadding;
	}

	public void setPssPadding(boolean pssPadding)
	{
		this.pssPadding = pssPadding;
	}

	public boolean getIncludeSignersCertificate()
	{
		return includeSignersCertificate;
	}

	public void setIncludeSignersCertificate(boolean includeSignersCertificate)
	{
		this.includeSignersCertificate = includeSignersCertificate;
	}

	public byte[] getCertificate()
	{
		return certificate;
	}

	public void setCertificate(byte[] certificate)
	{
		this.certificate = certificate;
	}

	public boolean isP7mFormat()
	{
		return p7mFormat;
	}

	public void setP7mFormat(boolean p7mFormat)
	{
		this.p7mFormat = p7mFormat;
	}

	public boolean getIncludeSignatureIntoPDF()
	{
		return includeSignatureIntoPDF;
	}

	public void setIncludeSignatureIntoPDF(boolean includeSignatureIntoPDF)
	{
		this.includeSignatureIntoPDF = includeSignatureIntoPDF;
	}

	public int getSignatureFormatType()
	{
		return signatureFormatType;
	}

	public void setSignatureFormatType(int signatureFormatType)
	{
		this.signatureFormatType = signatureFormatType;
	}

	public boolean isVerifyOnly()
	{
		return verifyOnly;
	}

	public void setVerifyOnly(boolean verifyOnly)
	{
		this.verifyOnly = verifyOnly;
	}

	public String getSignatureID()
	{
		return signatureID;
	}

	public void setSignatureID(String signatureID)
	{
		this.signatureID = signatureID;
	}

	public String getXmlDSigReferenceUri()
	{
		return xmlDSigReferenceUri;
	}

	public void setXmlDSigReferenceUri(String xmlDSigReferenceUri)
	{
		this.xmlDSigReferenceUri = xmlDSigReferenceUri;
	}

	public String getXmlDSigNameSpaceName()
	{
		return xmlDSigNameSpaceName;
	}

	public void setXmlDSigNameSpaceName(String xmlDSigNameSpaceName)
	{
		this.xmlDSigNameSpaceName = xmlDSigNameSpaceName;
	}

	public String getXmlDSigNodePath()
	{
		return xmlDSigNodePath;
	}

	public void setXmlDSigNodePath(String xmlDSigNodePath)
	{
		this.xmlDSigNodePath = xmlDSigNodePath;
	}

	public String getXmlDSigTransformFilter()
	{
		return xmlDSigTransformFilter;
	}

	public void setXmlDSigTransformFilter(String xmlDSigTransformFilter)
	{
		this.xmlDSigTransformFilter = xmlDSigTransformFilter;
	}

	public int getXmlDSigTransformType()
	{
		return xmlDSigTransformType;
	}

	public void setXmlDSigTransformType(int xmlDSigTransformType)
	{
		this.xmlDSigTransformType = xmlDSigTransformType;
	}

	public PDFAnnotationDataItem[] getPDFAnnotations()
	{
		return pdfAnnotations;
	}

	public void setPDFAnnotations(PDFAnnotationDataItem[] pdfAnnotations)
	{
		this.pdfAnnotations = pdfAnnotations;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getApplicationVersion()
	{
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion)
	{
		this.applicationVersion = applicationVersion;
	}

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

}
