package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * <p>One document of a signature process with the options its signature is made with and, after
 * signing, the signature and the reports of its verifications.
 */
public class SignatureRecord extends SignatureItem implements SignatureData
{
	/** Where the document was loaded from and is saved to, or null */
	private String documentUrl;

	/** The kind of the document (SecSignerConstants.SIGNDATATYPE_*); null to detect it from the content */
	private Integer documentType;

	/** The charset of a text document, or null */
	private String charset;

	/** Where the signature is saved to, or null */
	private String signatureUrl;

	/** Whether the signature carries the signer's certificate; null for yes */
	private Boolean includeSignersCertificate;

	/** Whether a PDF signature is put into the PDF; null for yes */
	private Boolean includeSignatureIntoPDF;

	/** The visible annotation of a PDF signature, or null */
	private PDFAnnotationDataItem pdfAnnotation;

	/** The time stamp token of the document, or null */
	private byte[] timestamp;

	/** The evidence records (RFC 4998) of the document, or null */
	private byte[][] evidenceRecords;

	/** The document encrypted for the recipients, or null */
	private byte[] documentCiphered;

	/** The signature encrypted for the recipients, or null */
	private byte[] signatureCiphered;

	/** The number of signers the signature had at its last verification */
	private int numberOfSigners;

	/** The report of the last verification of all records */
	private String overallVerificationReport;

	/** OCSP responses by the hex of the certificate's DER encoding */
	private final Map<String, byte[]> ocspResponses = new HashMap<>();

	/** Verification reports by signature type */
	private final Map<Integer, String> verificationReports = new HashMap<>();

	/** Reports of the signing, in order */
	private final List<String> signingReports = new ArrayList<>();

	/**
	 * Stores the array as given, so later changes by the caller show in the record.
	 */
	public void setDocument(byte[] document)
	{
		this.document = document;
	}

	public void setDocumentStream(DocumentStream documentStream)
	{
		this.documentStream = documentStream;
	}

	public String getDocumentUrl()
	{
		return documentUrl;
	}

	public void setDocumentUrl(String documentUrl)
	{
		this.documentUrl = documentUrl;
	}

	public Integer getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType(Integer documentType)
	{
		this.documentType = documentType;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public String getSignatureUrl()
	{
		return signatureUrl;
	}

	public void setSignatureUrl(String signatureUrl)
	{
		this.signatureUrl = signatureUrl;
	}

	public Boolean getIncludeSignersCertificate()
	{
		return includeSignersCertificate;
	}

	public void setIncludeSignersCertificate(Boolean includeSignersCertificate)
	{
		this.includeSignersCertificate = includeSignersCertificate;
	}

	public Boolean getIncludeSignatureIntoPDF()
	{
		return includeSignatureIntoPDF;
	}

	public void setIncludeSignatureIntoPDF(Boolean includeSignatureIntoPDF)
	{
		this.includeSignatureIntoPDF = includeSignatureIntoPDF;
	}

	public PDFAnnotationDataItem getPDFAnnotation()
	{
		return pdfAnnotation;
	}

	public void setPDFAnnotation(PDFAnnotationDataItem pdfAnnotation)
	{
		this.pdfAnnotation = pdfAnnotation;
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

	public byte[] getDocumentCiphered()
	{
		return documentCiphered;
	}

	public void setDocumentCiphered(byte[] documentCiphered)
	{
		this.documentCiphered = documentCiphered;
	}

	public byte[] getSignatureCiphered()
	{
		return signatureCiphered;
	}

	public void setSignatureCiphered(byte[] signatureCiphered)
	{
		this.signatureCiphered = signatureCiphered;
	}

	/**
	 * Zero until a verification sets it.
	 */
	public int getNumberOfSigners()
	{
		return numberOfSigners;
	}

	public void setNumberOfSigners(int numberOfSigners)
	{
		this.numberOfSigners = numberOfSigners;
	}

	public String getOverallVerificationReport()
	{
		return overallVerificationReport;
	}

	public void setOverallVerificationReport(String overallVerificationReport)
	{
		this.overallVerificationReport = overallVerificationReport;
	}

	/**
	 * Keys are the lowercase hex of the certificate bytes, so bytes 0x0A 0xFF give "0aff" and
	 * equal encodings share one entry. A null certificate throws a NullPointerException.
	 */
	@Override
	public byte[] getOcspResponse(byte[] certificate)
	{
		return ocspResponses.get(HexFormat.of().formatHex(certificate));
	}

	@Override
	public void setOCSPResponse(byte[] certificate, byte[] ocspResponse)
	{
		// A later response for the same certificate replaces the earlier one. A stored null
		// response looks the same to getOcspResponse as no response.
		ocspResponses.put(HexFormat.of().formatHex(certificate), ocspResponse);
	}

	/**
	 * @return the report of the verification of the signature as the type, or null
	 */
	public String getVerificationReport(int signatureType)
	{
		// Null for a type that no report was stored for.
		return verificationReports.get(signatureType);
	}

	/**
	 * Replaces an earlier report of the same type.
	 */
	public void setVerificationReports(int signatureType, String report)
	{
		verificationReports.put(signatureType, report);
	}

	/**
	 * Adds the report of a signing of this record.
	 */
	public void addVerificationReports(String report)
	{
		// Appends to the signing reports, not to the reports kept by signature type.
		signingReports.add(report);
	}

	/**
	 * @return the reports of the signings of this record, oldest first
	 */
	public List<String> getSigningReports()
	{
		// Returns the stored list itself, so changes by the caller alter this record.
		return signingReports;
	}
}
