package welroren.secsignerext;

/**
 * <p>A process that takes the certificates of a sign unit (e.g. to register them) instead of
 * signing documents.
 */
public interface CertificateSignProcess extends SignProcess
{
	/**
	 * @param signature      the DER encoding of the signature certificate, or null
	 * @param authentication the DER encoding of the authentication certificate, or null
	 * @param encryption     the DER encoding of the encryption certificate, or null
	 */
	void setCertificates(byte[] signature, byte[] authentication, byte[] encryption);
}
