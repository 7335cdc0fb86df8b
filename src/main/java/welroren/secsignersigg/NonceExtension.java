package welroren.secsignersigg;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * <p>The nonce of an OCSP request or response (RFC 6960, 4.4.1): an OCTET STRING.
 */
public class NonceExtension extends Extension
{
	public NonceExtension(byte[] value)
	{
		super(Oid.of("1.3.6.1.5.5.7.48.1.2"), value);
	}

	/**
	 * The nonce as the OCTET STRING the extension holds; null if the value is no OCTET STRING.
	 */
	public ASNObject getValue()
	{
		try
		{
			// Bytes that are no ASN.1 and ASN.1 of another type both give null, so callers cannot
			// tell them apart.
			ASN1Primitive value = ASN1Primitive.fromByteArray(getValueBytes());
			return value instanceof ASN1OctetString ? new ASNOctetString(((ASN1OctetString) value).getOctets()) : null;
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
