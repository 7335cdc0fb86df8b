package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509AttributeCertificateHolder;

/**
 * <p>An attribute certificate (RFC 5755) that gives the holder of a public key certificate
 * attributes (e.g. a role or a power of representation) for its signatures.
 */
public class AttrCert extends CertBase
{
	private final X509AttributeCertificateHolder holder;

	/**
	 * @throws ParseException if the bytes are no attribute certificate
	 */
	public AttrCert(byte[] encoded) throws ParseException
	{
		try
		{
			// Bouncy Castle's IllegalArgumentException for a wrong structure is reported as a
			// ParseException as well.
			this.holder = new X509AttributeCertificateHolder(encoded);
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw SignedDataWrapper.parseException("Not an attribute certificate", e);
		}
	}

	@Override
	public SubjectName getIssuer()
	{
		// Only the first of the issuer's names is used.
		X500Name[] names = holder.getIssuer().getNames();
		try
		{
			// The principal is built from the DER encoding of that name.
			return new SubjectName(new X500Principal(names[0].getEncoded()));
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot encode the issuer of an attribute certificate", e);
		}
	}

	@Override
	public BigInteger getSerialNumber()
	{
		return holder.getSerialNumber();
	}

	@Override
	public byte[] getEncoded()
	{
		try
		{
			return holder.getEncoded();
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Cannot encode an attribute certificate", e);
		}
	}

	/**
	 * An attribute certificate is never a qualified certificate itself.
	 */
	@Override
	public boolean isQualified()
	{
		return false;
	}

	/**
	 * A description for messages: issuer, serial number and the types of the attributes.
	 */
	public String c()
	{
		StringBuilder types = new StringBuilder();
		for (org.bouncycastle.asn1.x509.Attribute attribute : holder.getAttributes())
		{
			// A separator goes before every type but the first; each type is given as its dotted
			// OID.
			types.append(types.length() == 0 ? "" : ", ").append(attribute.getAttrType().getId());
		}
		return "issuer=" + getIssuer().getDisplayString() + ", SN=" + getSerialNumber() + ", attributes=" + types;
	}
}
