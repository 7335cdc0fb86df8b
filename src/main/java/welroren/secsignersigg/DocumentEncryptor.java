package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyPair;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyAgreeRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

/**
 * <p>Encrypts documents and signatures for their recipients as CMS EnvelopedData (RFC 5652): the
 * content with AES, its key for each recipient's certificate (RSA key transport, or ECDH key
 * agreement with an ephemeral key for EC certificates).
 */
public final class DocumentEncryptor
{
	/** Mode: the content is encrypted with AES-256 (CBC). */
	public static final int MODE_AES_256 = 0;

	/** Mode: the content is encrypted with AES-128 (CBC). */
	public static final int MODE_AES_128 = 1;

	private DocumentEncryptor()
	{
	}

	/**
	 * @param recipients the DER encodings of the recipients' certificates
	 * @param provider   the security provider of the encryption
	 * @param mode       {@link #MODE_AES_256} or {@link #MODE_AES_128}
	 * @return the DER encoding of the EnvelopedData (in a ContentInfo)
	 * @throws ConfigException if a recipient is no certificate or the encryption fails
	 */
	public static byte[] encrypt(byte[] data, byte[][] recipients, Provider provider, int mode) throws ConfigException
	{
		ASN1ObjectIdentifier cipher;
		switch (mode)
		{
			case MODE_AES_256:
				cipher = CMSAlgorithm.AES256_CBC;
				break;
			case MODE_AES_128:
				cipher = CMSAlgorithm.AES128_CBC;
				break;
			default:
				throw new ConfigException(2020, "Unknown encryption mode " + mode + ".");
		}
		try
		{
			CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (byte[] recipient : recipients)
			{
				X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(recipient));
				if (certificate.getPublicKey() instanceof ECPublicKey)
				{
					KeyPairGenerator generatorOfKeys = KeyPairGenerator.getInstance("EC", provider);
					generatorOfKeys.initialize(((ECPublicKey) certificate.getPublicKey()).getParams());
					KeyPair ephemeral = generatorOfKeys.generateKeyPair();
					generator.addRecipientInfoGenerator(new JceKeyAgreeRecipientInfoGenerator(CMSAlgorithm.ECDH_SHA256KDF, ephemeral.getPrivate(),
						ephemeral.getPublic(), CMSAlgorithm.AES256_WRAP).addRecipient(certificate).setProvider(provider));
				}
				else
				{
					generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate).setProvider(provider));
				}
			}
			return generator.generate(new CMSProcessableByteArray(data), new JceCMSContentEncryptorBuilder(cipher).setProvider(provider).build()).getEncoded();
		}
		catch (GeneralSecurityException | CMSException | IOException e)
		{
			throw new ConfigException(2020, "Cannot encrypt for the recipients: " + e.getMessage(), e);
		}
	}
}
