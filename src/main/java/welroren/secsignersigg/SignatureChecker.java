package welroren.secsignersigg;

import java.security.cert.CertificateException;

/**
 * <p>Checks CMS signatures against a document, or against the hash of a detached signature's
 * document: whether every signer's signature is intact.
 */
public final class SignatureChecker
{
	private SignatureChecker()
	{
	}

	/**
	 * Whether all signers of the signature signed the document (or, without a document, the
	 * hash).
	 *
	 * @param content the document; null to check by the hash (or against the document the
	 *                signature carries, if no hash is given either)
	 * @param hash    the document's hash with the signers' digest algorithm; used without document
	 * @throws CertificateException if the signature does not carry a signer's certificate
	 * @throws ConfigException if the signature is detached and neither document nor hash is given
	 */
	public static boolean verify(byte[] content, byte[] hash, SignedDataWrapper signature) throws CertificateException, ConfigException
	{
		// A signature without any signer is never counted as valid.
		if (signature.getSignerCount() == 0)
		{
			return false;
		}
		for (int index = 0; index < signature.getSignerCount(); index++)
		{
			// The hash is used only when no document is given and a hash is. Otherwise the
			// document is passed, possibly null.
			boolean valid = null == content && null != hash ? signature.verifyHash(index, hash) : signature.verify(index, content);
			if (!valid)
			{
				// The check stops at the first signer that fails, so later signers are never
				// checked.
				return false;
			}
		}
		return true;
	}

	/**
	 * As {@link #verify(byte[], byte[], SignedDataWrapper)}, for the encoded signature.
	 *
	 * @throws ConfigException if the signature cannot be read
	 */
	public static boolean verify(byte[] content, byte[] hash, byte[] signature) throws CertificateException, ConfigException
	{
		return verify(content, hash, SignedDataParser.parse(signature));
	}
}
