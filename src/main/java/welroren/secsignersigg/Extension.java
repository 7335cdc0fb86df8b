package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * <p>An extension of a certificate or an OCSP message (RFC 5280, RFC 6960): its OID and the DER
 * bytes of its value. The subclasses read the values of the extensions the OCSP check looks at.
 */
public class Extension
{
	private final Oid oid;
	private final byte[] value;

	public Extension(Oid oid, byte[] value)
	{
		this.oid = oid;
		// The array is stored as given. getValueBytes hands out copies.
		this.value = value;
	}

	public Oid getOid()
	{
		return oid;
	}

	/**
	 * The DER bytes of the value (the contents of extnValue).
	 */
	public byte[] getValueBytes()
	{
		return value.clone();
	}

	/**
	 * The extensions for the OID: for the access method id-ad-ocsp the OCSP URLs of the authority
	 * information access ({@link AccessUrl}s); for id-kp-OCSPSigning the extended key usage
	 * ({@link OcspSigningExtension}); else the extension of that OID.
	 *
	 * @return the extensions found, or null for none
	 */
	static Extension[] find(Extensions extensions, Oid oid)
	{
		List<Extension> found = new ArrayList<>();
		// The OID is matched by its string form against the constants.
		if (null != extensions && Oid.ID_AD_OCSP.equals(oid.toString()))
		{
			AuthorityInformationAccess aia = AuthorityInformationAccess.fromExtensions(extensions);
			// Without an authority information access extension, the result is no URLs rather than
			// an error.
			for (AccessDescription access : null == aia ? new AccessDescription[0] : aia.getAccessDescriptions())
			{
				GeneralName location = access.getAccessLocation();
				// Only URI locations are kept. Other general name forms are skipped.
				if (access.getAccessMethod().equals(oid.toAsn1()) && location.getTagNo() == GeneralName.uniformResourceIdentifier)
				{
					found.add(new AccessUrl(oid, location.getName().toString()));
				}
			}
		}
		else if (null != extensions && Oid.ID_KP_OCSP_SIGNING.equals(oid.toString()))
		{
			ExtendedKeyUsage usage = ExtendedKeyUsage.fromExtensions(extensions);
			if (null != usage)
			{
				// An extended key usage that is present yields one entry, saying whether OCSP
				// signing is among its purposes.
				found.add(new OcspSigningExtension(usage.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)));
			}
		}
		else if (null != extensions && null != extensions.getExtension(oid.toAsn1()))
		{
			found.add(new Extension(oid, extensions.getExtension(oid.toAsn1()).getExtnValue().getOctets()));
		}
		// The result is null rather than an empty array when nothing is found, and also whenever
		// extensions is null.
		return found.isEmpty() ? null : found.toArray(new Extension[0]);
	}
}
