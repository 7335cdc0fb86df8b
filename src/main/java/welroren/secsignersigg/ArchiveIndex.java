package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerInformation;

/**
 * <p>The hash index of an archive time stamp V3 (ATSHashIndexV3, ETSI EN 319 122-1, 5.5.2.3): the
 * SHA-256 hashes of the certificates, the CRLs and the signer's unsigned attribute values the
 * signature carried when it was stamped. The time stamp token carries it as an unsigned attribute.
 */
public class ArchiveIndex
{
	private final List<byte[]> certificates = new ArrayList<>();
	private final List<byte[]> crls = new ArrayList<>();
	private final List<byte[]> unsignedAttributes = new ArrayList<>();

	/**
	 * @param certificates the encoded certificates the signature carries
	 * @param crls         the encoded CRLs it carries
	 */
	ArchiveIndex(List<byte[]> certificates, List<byte[]> crls)
	{
		// Only the SHA-256 hash of each encoded value is kept, in the given order.
		for (byte[] certificate : certificates)
		{
			this.certificates.add(hash(certificate));
		}
		for (byte[] crl : crls)
		{
			this.crls.add(hash(crl));
		}
	}

	private ArchiveIndex()
	{
	}

	/**
	 * The hash index an archive time stamp carries, or null if it carries none.
	 */
	static ArchiveIndex of(TimestampToken token)
	{
		AttributeTable unsigned = token.getToken().getUnsignedAttributes();
		Attribute attribute = null == unsigned ? null : unsigned.get(SignedDataWrapper.ATS_HASH_INDEX_V3);
		if (null == attribute)
		{
			return null;
		}
		// Only the attribute's first value is read.
		ASN1Sequence index = ASN1Sequence.getInstance(attribute.getAttrValues().getObjectAt(0));
		ArchiveIndex read = new ArchiveIndex();
		// the hash algorithm (the first field) is left out when it is SHA-256, its default
		int first = index.size() == 4 ? 1 : 0;
		octets(index.getObjectAt(first), read.certificates);
		octets(index.getObjectAt(first + 1), read.crls);
		octets(index.getObjectAt(first + 2), read.unsignedAttributes);
		return read;
	}

	private static void octets(Object sequence, List<byte[]> into)
	{
		// Every element must be an OCTET STRING, or getInstance throws IllegalArgumentException.
		for (Object octets : ASN1Sequence.getInstance(sequence))
		{
			into.add(ASN1OctetString.getInstance(octets).getOctets());
		}
	}

	void setUnsignedAttributes(List<byte[]> values)
	{
		// Replaces any earlier values. Like the constructor, it stores hashes, which is what
		// contains compares.
		unsignedAttributes.clear();
		for (byte[] value : values)
		{
			unsignedAttributes.add(hash(value));
		}
	}

	/**
	 * Whether this index holds every hash the other one does (nothing the other names was removed).
	 */
	boolean contains(ArchiveIndex other)
	{
		return containsAll(certificates, other.certificates) && containsAll(crls, other.crls)
			&& containsAll(unsignedAttributes, other.unsignedAttributes);
	}

	private static boolean containsAll(List<byte[]> all, List<byte[]> some)
	{
		for (byte[] hash : some)
		{
			// A linear search compares the contents of the hashes, so order and duplicates do not
			// matter. An empty other list is always contained.
			if (all.stream().noneMatch(h -> Arrays.equals(h, hash)))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * SHA-256, the same algorithm getEncoded names and hash uses.
	 */
	Digest createDigest()
	{
		return new Digest("SHA-256");
	}

	private static byte[] hash(byte[] data)
	{
		Digest digest = new Digest("SHA-256");
		digest.update(data);
		return digest.getHash();
	}

	/**
	 * The DER encoding of the ATSHashIndexV3 (its hash algorithm, SHA-256, given explicitly).
	 */
	byte[] getEncoded() throws IOException
	{
		ASN1EncodableVector index = new ASN1EncodableVector();
		// The algorithm is always written out, so an index read back through "of" has 4 fields.
		index.add(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
		index.add(sequence(certificates));
		index.add(sequence(crls));
		index.add(sequence(unsignedAttributes));
		return new DERSequence(index).getEncoded(ASN1Encoding.DER);
	}

	private static DERSequence sequence(List<byte[]> hashes)
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (byte[] hash : hashes)
		{
			v.add(new DEROctetString(hash));
		}
		return new DERSequence(v);
	}

	/**
	 * The signer info of an archive time stamp token with this index among its unsigned attributes.
	 */
	SignerInformation addTo(SignerInformation tokenSigner) throws IOException
	{
		AttributeTable unsigned = tokenSigner.getUnsignedAttributes();
		// Any existing index is removed first, so the token carries exactly one.
		// replaceUnsignedAttributes returns a new signer info and leaves tokenSigner as it was.
		AttributeTable table = null == unsigned ? new AttributeTable(new ASN1EncodableVector()) : unsigned.remove(SignedDataWrapper.ATS_HASH_INDEX_V3);
		return SignerInformation.replaceUnsignedAttributes(tokenSigner,
			table.add(SignedDataWrapper.ATS_HASH_INDEX_V3, ASN1Sequence.getInstance(getEncoded())));
	}
}
