package welroren.secsignerext;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * <p>A process that signs PDF documents, with a visible annotation, possibly with a given
 * certificate or soft key and attribute certificates.
 */
public interface PdfSignProcess extends SignProcess, SignRecordProcess
{
	/**
	 * @return the DER encoding of the certificate the signature must be made with, or null for any
	 */
	byte[] getSignatureCertificate();

	/**
	 * @return the encrypted soft key to sign with (for {@link #getSignatureCertificate()}), or null
	 */
	byte[] getSoftKeyData();

	boolean isPdfAnnotationRequested();

	/**
	 * @return the signature format (3: the signature goes into the PDF)
	 */
	int getSignatureFormat();

	/**
	 * @return the annotation common to all documents
	 */
	PDFAnnotationDataItem getPdfAnnotation();

	/**
	 * @return the certificates a signer is chosen from or checked against, or null
	 */
	CertificateStore getCertificateStore();

	void setAttributeCertRequested(boolean requested);
}
