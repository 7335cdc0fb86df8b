package welroren.secsignersigg;

/**
 * <p>The verification data a signed document keeps with its signature: the time stamp given for
 * it and the OCSP responses for the certificates of its signers.
 */
public interface SignatureData
{
	/**
	 * @return the time stamp token of the document, or null
	 */
	byte[] getTimestamp();

	/**
	 * @param certificate the DER encoding of the certificate
	 * @return the OCSP response kept for the certificate, or null
	 */
	byte[] getOcspResponse(byte[] certificate);

	/**
	 * Keeps the OCSP response for the certificate (DER), replacing one kept before.
	 */
	void setOCSPResponse(byte[] certificate, byte[] ocspResponse);
}
