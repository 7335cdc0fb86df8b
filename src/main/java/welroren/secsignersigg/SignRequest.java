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
public class SignRequest extends SignatureItem
{
	/**
	 * Reports are kept in the order they were added. getVerificationReports hands out this live
	 * list, not a copy.
	 */
	private final List<VerificationReport> verificationReports = new ArrayList<>();

	/** Whether the signature carries the signer's certificate */
	private boolean includeSignersCertificate = true;

	/** Whether the signature envelops the document (.p7m) */
	private boolean p7mFormat;

	/** Whether a PDF signature is put into the PDF */
	private boolean includeSignatureIntoPDF = true;

	/** Whether the request only verifies the old signature */
	private boolean verifyOnly;

	/** The visible annotations of a PDF signature, or null */
	private PDFAnnotationDataItem[] pdfAnnotations;

	/** The name of the signing application */
	private String applicationName;

	/** The version of the signing application */
	private String applicationVersion;

	/**
	 * @param connection the database connection of a signing on the server; the desktop's signers
	 *                   take none (null)
	 */
	public SignRequest(byte[] document, Connection connection)
	{
		// Each constructor sets exactly one source: the bytes, the stream or the hashes. The other
		// two stay null.
		this.document = document;
	}

	public SignRequest(DocumentStream documentStream, Connection connection)
	{
		this.documentStream = documentStream;
	}

	/**
	 * A request to sign a document by its hashes (the document itself is not at hand).
	 */
	public SignRequest(DocHashCollection documentHashes, Connection connection)
	{
		// With only hashes set, readDocument returns null and the CMS signature is made over the
		// given hash.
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

	/**
	 * This flag only records the requirement. signPdf signs anyway and sets
	 * nonPDFAComplianceDetails when the PDF declares no PDF/A conformance.
	 */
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

	/**
	 * @return the document's bytes, read from its stream if it has no bytes
	 */
	public byte[] readDocument() throws IOException
	{
		// Bytes in memory take precedence over the stream. With neither, null is returned, as for
		// a request made from hashes.
		if (null != document || null == documentStream)
		{
			return document;
		}
		// The result is not cached. Each call opens the stream again and reads it to its end,
		// holding the whole document in memory.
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

	/**
	 * This defaults to true. When false, the CMS signature carries none of the signer's chain.
	 */
	public boolean getIncludeSignersCertificate()
	{
		return includeSignersCertificate;
	}

	public void setIncludeSignersCertificate(boolean includeSignersCertificate)
	{
		this.includeSignersCertificate = includeSignersCertificate;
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

	public boolean isVerifyOnly()
	{
		return verifyOnly;
	}

	public void setVerifyOnly(boolean verifyOnly)
	{
		this.verifyOnly = verifyOnly;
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

}
