package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * <p>A certificate a signature carries or names: a public key certificate of a signer, of a CA or
 * of a time stamp authority ({@link X509Cert}), or an attribute certificate ({@link AttrCert}).
 * Its issuer and serial number name it; two certificates are equal when their encodings are.
 */
public abstract class CertBase
{
	/**
	 * The issuer's distinguished name.
	 */
	public abstract SubjectName getIssuer();

	public abstract BigInteger getSerialNumber();

	public abstract byte[] getEncoded();

	/**
	 * Whether the certificate is a qualified one (its QC statements hold the statement of
	 * compliance, ETSI EN 319 412-5).
	 */
	public abstract boolean isQualified();

	@Override
	public boolean equals(Object other)
	{
		// Equality uses the encodings only, so issuer and serial number are not compared, and an
		// X509Cert and an AttrCert with equal bytes are equal.
		return other instanceof CertBase && Arrays.equals(getEncoded(), ((CertBase) other).getEncoded());
	}

	@Override
	public int hashCode()
	{
		// Kept consistent with equals by hashing the same encoding.
		return Arrays.hashCode(getEncoded());
	}
}
