/*
 * Implements Bouncy Castle's ContentSigner for a seal. The CMS generator writes the bytes to be
 * signed into getOutputStream, which feeds this instance's single Digest. getSignature then
 * finishes that digest and hands the hash to the seal. The order is therefore: write everything,
 * then sign once.
 */
package welroren.secsignersigg;

import java.io.OutputStream;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.RuntimeOperatorException;

/**
 * <p>Makes CMS signatures with a {@link SealSigner}: it hashes what the CMS signs (the signed
 * attributes) and has the seal sign the hash.
 */
class SealContentSigner implements ContentSigner
{
	private final SealSigner signer;
	private final Digest digest;
	private final AlgorithmIdentifier algorithm;

	SealContentSigner(SealSigner signer, String hashAlgorithm)
	{
		this.signer = signer;
		this.digest = new Digest(hashAlgorithm);
		X509Certificate certificate = signer.getCertificateChain()[0];
		String key = certificate.getPublicKey().getAlgorithm();
		// The name joins the hash and the key algorithm. For example, "SHA-256" with an RSA key
		// gives "SHA256withRSA", and with an EC key it gives "SHA256withECDSA".
		this.algorithm = new DefaultSignatureAlgorithmIdentifierFinder()
			.find(hashAlgorithm.replace("-", "") + ("EC".equals(key) ? "withECDSA" : "with" + key));
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier()
	{
		return algorithm;
	}

	@Override
	public OutputStream getOutputStream()
	{
		return new OutputStream()
		{
			@Override
			public void write(int b)
			{
				digest.accept(new byte[] { (byte) b }, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len)
			{
				digest.accept(b, off, len);
			}
		};
	}

	@Override
	public byte[] getSignature()
	{
		try
		{
			return signer.sign(digest.finish(), true);
		}
		catch (Exception e)
		{
			// getSignature may throw no checked exception, so failures surface as Bouncy Castle's
			// unchecked operator exception.
			throw new RuntimeOperatorException("The seal cannot sign: " + e.getMessage(), e);
		}
	}
}
