package welroren.secsignersigg;

import java.security.cert.X509Certificate;

/**
 * A signing unit of a seal (a key in an HSM or a software key) that signs data on behalf of an
 * organisation; it is closed once its signatures are made.
 */
public interface SealSigner
{
	/**
	 * Signs the data (or, with isHash, the hash given).
	 */
	byte[] sign(byte[] data, boolean isHash) throws Exception;

	/**
	 * The seal's certificate first, then its issuers.
	 */
	X509Certificate[] getCertificateChain();

	/**
	 * Releases the signing unit.
	 */
	void close();
}
