package welroren.secsignersigg;

import java.sql.Connection;

/**
 * <p>A document handed to a remote signature provider by its hash only (SHA-256); the provider's
 * signature (a detached CMS signature over the hash) is set on it.
 */
public class SignableDocumentImpl extends DocumentContent
{
	/**
	 * @param connection the connection of the request the document is signed in
	 */
	public SignableDocumentImpl(byte[] hash, Connection connection)
	{
		// Only the hash and the default digest algorithm are given; every other content field
		// starts as null or 0.
		super(null, 0, null, null, null, null, hash, Digest.DEFAULT_ALGORITHM);
	}
}
