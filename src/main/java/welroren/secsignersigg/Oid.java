package welroren.secsignersigg;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * <p>An ASN.1 object identifier, e.g. of a certificate extension or an algorithm. Two are equal
 * when their dotted forms are.
 */
public final class Oid
{
	/** id-ad-ocsp: the OCSP responder in a certificate's authority information access (RFC 5280) */
	public static final String ID_AD_OCSP = "1.3.6.1.5.5.7.48.1";

	/** id-kp-OCSPSigning: the extended key usage of an OCSP responder's certificate (RFC 6960) */
	public static final String ID_KP_OCSP_SIGNING = "1.3.6.1.5.5.7.3.9";

	/** id-isismtt-at-certHash: the hash of the certificate in an OCSP single response (Common PKI) */
	public static final String ID_ISIS_MTT_CERT_HASH = "1.3.36.8.3.13";

	private final String dotted;

	private Oid(String dotted)
	{
		this.dotted = dotted;
	}

	/**
	 * @throws IllegalArgumentException if the text is no object identifier
	 */
	public static Oid of(String dotted)
	{
		// Parsing checks the text before it is stored, so every Oid holds a valid identifier.
		// equals and hashCode then compare only the dotted string.
		return new Oid(new ASN1ObjectIdentifier(dotted).getId());
	}

	ASN1ObjectIdentifier toAsn1()
	{
		// A new BouncyCastle object is built from the stored dotted form on every call.
		return new ASN1ObjectIdentifier(dotted);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Oid && dotted.equals(((Oid) other).dotted);
	}

	@Override
	public int hashCode()
	{
		return dotted.hashCode();
	}

	@Override
	public String toString()
	{
		return dotted;
	}
}
