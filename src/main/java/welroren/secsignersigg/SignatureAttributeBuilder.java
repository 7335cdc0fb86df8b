package welroren.secsignersigg;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;

/**
 * <p>The signed attributes of a CMS signature over a document (DER, a SET OF Attribute): its
 * content type (data) and its message digest (SHA-256).
 */
public final class SignatureAttributeBuilder
{
	private SignatureAttributeBuilder()
	{
	}

	/**
	 * The signed attributes for the data.
	 *
	 * @param format        the signature's form (PAdES and CAdES signatures carry the same attributes)
	 * @param contentType   whether the content type is among them
	 * @param messageDigest whether the message digest is among them
	 * @param isHash        whether the data is the document's SHA-256 hash already (else it is hashed)
	 * @throws ConfigException if the attributes cannot be encoded
	 */
	public static byte[] build(byte[] data, SignatureFormat format, boolean contentType, boolean messageDigest, boolean isHash) throws ConfigException
	{
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		if (contentType)
		{
			attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(CMSObjectIdentifiers.data)));
		}
		if (messageDigest)
		{
			// With isHash the data becomes the digest unchanged, so it must already be the
			// document's SHA-256 hash.
			byte[] hash = data;
			if (!isHash)
			{
				Digest digest = new Digest();
				digest.update(data);
				hash = digest.getHash();
			}
			attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(hash))));
		}
		try
		{
			// A DERSet sorts its elements by their encoding, so the order the attributes were
			// added in does not change the bytes. With both flags false the result is an empty
			// SET.
			return new DERSet(attributes).getEncoded(ASN1Encoding.DER);
		}
		catch (IOException e)
		{
			// The format only names the signature form in this message.
			throw new ConfigException("Cannot encode the signed attributes of a " + format + " signature: " + e.getMessage(), e);
		}
	}
}
