package welroren.secsignersigg;

import java.util.Arrays;
import java.util.Objects;

/**
 * <p>Names the certificates an OCSP responder answers for: their issuer's name and, where
 * known, the issuer's key ID (null for any key of that name).
 */
public class ResponderKey
{
	private final String issuer;
	private final byte[] keyId;

	public ResponderKey(SubjectName issuer, byte[] keyId)
	{
		this.issuer = issuer.getDistinguishedName();
		// The array is copied, so later changes to the caller's array cannot change equals() or
		// hashCode().
		this.keyId = null == keyId ? null : keyId.clone();
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ResponderKey && issuer.equalsIgnoreCase(((ResponderKey) other).issuer)
			&& Arrays.equals(keyId, ((ResponderKey) other).keyId);
	}

	@Override
	public int hashCode()
	{
		// The name is lower-cased to agree with equalsIgnoreCase() in equals(). Keys differing
		// only in case hash alike.
		return Objects.hash(issuer.toLowerCase(), Arrays.hashCode(keyId));
	}
}
