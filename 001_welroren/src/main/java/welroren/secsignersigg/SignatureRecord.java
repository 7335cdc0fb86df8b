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
public class SignatureRecord implements SignatureData
{
	/** The document to sign, or null for one given as a stream */
	private byte[] document;

	/** The document read from its file, or null */
	private DocumentStream documentStream;

	/** The name of the document's file */
	private String documentFileName;

	/** Where the document was loaded from and is saved to, or null */
	private String documentUrl;

	/** The kind of the document (SecSignerConstants.SIGNDATATYPE_*); null to detect it from the content */
	private Integer documentType;

	/** The charset of a text document, or null */
	private String charset;

	/** The signature made, or null before signing */
	private byte[] signature;

	/** A signature the new signature is added to (as a further signer), or null */
	private byte[] oldSignature;

	/** The name of the signature's file */
	private String signatureFileName;

	/** Where the signature is saved to, or null */
	private String signatureUrl;

	/** The signature format: 0 detached CMS, 1 enveloping CMS, 5 enveloping CMS (.p7m), 3 PDF, 4 XML, 6 in the document */
	private int signatureFormatType;

	/** The hash algorithm of the signature, e.g. SHA-256; null for the signer's default */
	private String hashAlgorithm;

	/** Whether RSA signatures use PSS padding */
	private boolean pssPadding;

	/** Whether the signature carries the signer's certificate; null for yes */
	private Boolean includeSignersCertificate;

	/** The DER encoding of the certificate the signature is to be made with, or null for any */
	private byte[] certificate;

	/** Whether a PDF signature is put into the PDF; null for yes */
	private Boolean includeSignatureIntoPDF;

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

	public byte[] getDocument()
	{
		return document;
	}

	public void setDocument(byte[] document)
	{
		this.document = document;
	}

	public DocumentStream getDocumentStream()
	{
		return documentStream;
	}

	public void setDocumentStream(DocumentStream documentStream)
	{
		this.documentStream = documentStream;
	}

	public String getDocumentFileName()
	{
		return documentFileName;
	}

	public void setDocumentFileName(String documentFileName)
	{
		this.documentFileName = documentFileName;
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

	public byte[] getSignature()
	{
		return signature;
	}

	public void setSignature(byte[] signature)
	{
		this.signature = signature;
	}

	public byte[] getOldSignature()
	{
		return oldSignature;
	}

	public void setOldSignature(byte[] oldSignature)
	{
		this.oldSignature = oldSignature;
	}

	public String getSignatureFileName()
	{
		return signatureFileName;
	}

	public void setSignatureFileName(String signatureFileName)
	{
		this.signatureFileName = signatureFileName;
	}

	public String getSignatureUrl()
	{
		return signatureUrl;
	}

	public void setSignatureUrl(String signatureUrl)
	{
		this.signatureUrl = signatureUrl;
	}

	public int getSignatureFormatType()
	{
		return signatureFormatType;
	}

	public void setSignatureFormatType(int signatureFormatType)
	{
		this.signatureFormatType = signatureFormatType;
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

	public Boolean getIncludeSignersCertificate()
	{
		return includeSignersCertificate;
	}

	public void setIncludeSignersCertificate(Boolean includeSignersCertificate)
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

	public Boolean getIncludeSignatureIntoPDF()
	{
		return includeSignatureIntoPDF;
	}

	public void setIncludeSignatureIntoPDF(Boolean includeSignatureIntoPDF)
	{
		this.includeSignatureIntoPDF = includeSignatureIntoPDF;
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

	@Override
	public byte[] getOcspResponse(byte[] certificate)
	{
		return ocspResponses.get(HexFormat.of().formatHex(certificate));
	}

	@Override
	public void setOCSPResponse(byte[] certificate, byte[] ocspResponse)
	{
		ocspResponses.put(HexFormat.of().formatHex(certificate), ocspResponse);
	}

	/**
	 * @return the report of the verification of the signature as the type, or null
	 */
	public String getVerificationReport(int signatureType)
	{
		return verificationReports.get(signatureType);
	}

	public void setVerificationReports(int signatureType, String report)
	{
		verificationReports.put(signatureType, report);
	}

	/**
	 * Adds the report of a signing of this record.
	 */
	public void addVerificationReports(String report)
	{
		signingReports.add(report);
	}

	/**
	 * @return the reports of the signings of this record, oldest first
	 */
	public List<String> getSigningReports()
	{
		return signingReports;
	}
}
