package welroren.secsignersigg;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

/**
 * <p>The certificate chains of the signers of a CMS signature, from the certificates it carries.
 */
public class CertificateChain
{
	private final SignedDataWrapper signature;
	private final List<Certificate> carried = new ArrayList<>();

	/**
	 * @throws ConfigException if the bytes are no CMS signature
	 */
	public CertificateChain(byte[] signature) throws ConfigException
	{
		// A signature that does not parse fails here, before any carried certificate is read.
		this.signature = SignedDataParser.parse(signature);
		try
		{
			for (X509CertificateHolder holder : this.signature.getCarriedCertificates())
			{
				carried.add(new Certificate(new JcaX509CertificateConverter().getCertificate(holder)));
			}
		}
		catch (CertificateException e)
		{
			throw new ConfigException(2005, "Unreadable certificate in the signature: " + e.getMessage(), e);
		}
	}

	/**
	 * The chain of the signer: its certificate, then each issuer the signature carries.
	 *
	 * @throws CertificateException if the signature does not carry the signer's certificate
	 */
	public SealCertificate[] getCertificates(int signerIndex) throws CertificateException
	{
		List<SealCertificate> chain = new ArrayList<>();
		Certificate current = signature.getSignerCertificate(signerIndex);
		// At most one more certificate than the signature carries, so a cycle of issuers among the
		// carried certificates cannot loop forever.
		while (null != current && chain.size() <= carried.size())
		{
			chain.add(new SealCertificate(current.getCertificate()));
			// A self-issued certificate ends the chain as its root.
			if (current.getCertificate().getIssuerX500Principal().equals(current.getCertificate().getSubjectX500Principal()))
			{
				break;
			}
			// When no carried certificate issued the current one, the loop ends and the chain
			// stops without a root.
			current = issuer(current);
		}
		return chain.toArray(new SealCertificate[0]);
	}

	private Certificate issuer(Certificate certificate)
	{
		for (Certificate candidate : carried)
		{
			if (candidate.getCertificate().getSubjectX500Principal().equals(certificate.getCertificate().getIssuerX500Principal()))
			{
				try
				{
					// Several carried certificates may share the issuer's name; only the one whose
					// key verifies the signature is taken, the others are logged and skipped.
					certificate.getCertificate().verify(candidate.getCertificate().getPublicKey());
					return candidate;
				}
				catch (Exception e)
				{
					Log.debug("Not the issuer of " + certificate + ": " + candidate);
				}
			}
		}
		return null;
	}
}
