package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

/**
 * <p>What the verification of the records of a signature process reads: the record at the current
 * index (its document, signature and verification data) and the process's settings of the
 * verification. The verification writes its reports and OCSP responses back.
 */
public interface VerificationDataProvider
{
	int getRecordCount();

	int getSignatureCount();

	int getCurrentIndex();

	/**
	 * @throws IndexOutOfBoundsException for an index past the last record
	 */
	void setCurrentIndex(int index);

	SignatureRecord[] getRecords();

	/**
	 * @return the kind of the document (SecSignerConstants.SIGNDATATYPE_*)
	 */
	Integer getDocumentType();

	byte[] getDocumentBytes();

	String getDocumentFileName();

	String getDocumentUrl();

	byte[] getSignatureBytes();

	byte[] getCipheredSignature();

	String getSignatureFileName();

	SignedDataWrapper getParsedSignature();

	byte[] getTimestamp();

	byte[][] getEvidenceRecords();

	/**
	 * The response is looked up by the certificate's bytes. setOcspResponse stores it by
	 * CertificateData instead.
	 */
	byte[] getOcspResponse(byte[] certificate);

	void setOcspResponse(CertificateData certificate, byte[] ocspResponse);

	/**
	 * @return the certificates an XML signature is checked with, or null for its own
	 */
	Certificate[] getCertificates();

	CertificateData getSignerCertificate();

	int getSignatureType();

	void setSignatureType(int signatureType);

	/**
	 * @return when the process started; certificates are checked at this time
	 */
	Date getStartDate();

	/**
	 * Checks the record at the current index.
	 *
	 * @param asWord                         whether the annotation label of a Word document is checked
	 * @param validateCertsWithSignatureDate whether the certificates are checked at the signing time
	 */
	VerificationResult verify(boolean asWord, boolean validateCertsWithSignatureDate);

	/**
	 * @return the reports as one text, kept with the current record
	 */
	String buildOverallVerificationReport(List<VerificationReport> reports);

	/**
	 * Logs that the process asks no OCSP responder.
	 */
	void logNoOcspCheck();
}
