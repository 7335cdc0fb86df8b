package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.text.ParseException;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.X509CRLHolder;

/**
 * <p>A certificate revocation list (RFC 5280), e.g. one a signature carries: who issued it, when,
 * and which certificates it revokes.
 */
public class CrlHolder
{
	/**
	 * What identifies a CRL among the ones a check collects: its issuer.
	 */
	public static class Issuer
	{
		private final String name;

		Issuer(String name)
		{
			this.name = name;
		}

		/**
		 * The issuer's distinguished name (RFC 2253), the key the CRLs of a check are held by.
		 */
		public String d()
		{
			return name;
		}
	}

	private final X509CRL crl;

	/**
	 * @param crl a CertificateList read by the project's ASN.1 parser
	 * @throws ParseException if it is no CRL
	 */
	public CrlHolder(ASNSequence crl) throws ParseException
	{
		try
		{
			// Re-encodes the parsed sequence and converts it. A bad encoding (IOException), a CRL
			// the provider rejects (CRLException) or malformed ASN.1 (IllegalArgumentException)
			// all become the same ParseException.
			this.crl = new JcaX509CRLConverter().getCRL(new X509CRLHolder(crl.getEncoded()));
		}
		catch (IOException | CRLException | IllegalArgumentException e)
		{
			throw SignedDataWrapper.parseException("Not a CRL", e);
		}
	}

	CrlHolder(CertificateList crl)
	{
		try
		{
			this.crl = new JcaX509CRLConverter().getCRL(new X509CRLHolder(crl));
		}
		catch (CRLException e)
		{
			// Rethrown unchecked, because this constructor declares no checked exception.
			throw new IllegalArgumentException("Not a CRL: " + e.getMessage(), e);
		}
	}

	CrlHolder(X509CRL crl)
	{
		this.crl = crl;
	}

	public Issuer b()
	{
		return new Issuer(getIssuer());
	}

	public String getIssuer()
	{
		// RFC 2253 form gives one fixed string per issuer, which is what Issuer keys CRLs by.
		return crl.getIssuerX500Principal().getName(X500Principal.RFC2253);
	}

	public Date getThisUpdate()
	{
		return crl.getThisUpdate();
	}

	public Date getNextUpdate()
	{
		return crl.getNextUpdate();
	}

	/**
	 * The entry of the revoked certificate, or null if the CRL does not revoke it.
	 */
	X509CRLEntry getEntry(BigInteger serialNumber)
	{
		return crl.getRevokedCertificate(serialNumber);
	}

	/**
	 * Whether the issuer's key made the CRL's signature.
	 */
	boolean isSignedBy(PublicKey key)
	{
		try
		{
			// Any failure counts as "not signed by this key": a wrong key, a bad signature, or a
			// missing algorithm or provider.
			crl.verify(key);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	X509CRL getCrl()
	{
		return crl;
	}

	public byte[] getEncoded() throws IOException
	{
		try
		{
			// Passed through Bouncy Castle so that the returned bytes are DER, whatever encoding
			// the X509CRL holds.
			return CertificateList.getInstance(crl.getEncoded()).getEncoded(ASN1Encoding.DER);
		}
		catch (CRLException e)
		{
			throw new IOException("Cannot encode the CRL of " + getIssuer(), e);
		}
	}
}
