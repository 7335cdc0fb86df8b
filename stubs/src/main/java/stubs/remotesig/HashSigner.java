/*
 * Part of the stand-ins for remote signature providers (foreign servers that cannot be had here:
 * Swisscom AIS, a Cloud Signature Consortium API provider, a DocuSign signature appliance): a
 * signing key of such a provider, a software EC key with a self-made certificate, that signs
 * supplied hashes as detached CMS signatures (signed attributes with the hash as message digest),
 * as the providers give them back.
 */
package stubs.remotesig;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class HashSigner
{
	private final KeyPair keys;
	private final X509CertificateHolder certificate;

	/**
	 * A new key with a certificate of the subject, valid for a year from yesterday.
	 */
	public HashSigner(String subject) throws GeneralSecurityException, OperatorCreationException
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		keys = generator.generateKeyPair();
		certificate = new JcaX509v3CertificateBuilder(new X500Name(subject), BigInteger.valueOf(System.nanoTime()),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L * 365),
				new X500Name(subject), keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()));
	}

	/**
	 * The DER encoding of the certificate.
	 */
	public byte[] certificate() throws IOException
	{
		return certificate.getEncoded();
	}

	/**
	 * A detached CMS signature over the (SHA-256) hash.
	 */
	public byte[] sign(byte[] hash) throws OperatorCreationException, CMSException, IOException
	{
		return sign(hash, keys.getPrivate(), certificate);
	}

	/**
	 * A detached CMS signature over the (SHA-256) hash (signed attributes with the hash as message
	 * digest) with the EC key of the certificate; the signature carries that certificate and the
	 * further ones (its chain).
	 */
	public static byte[] sign(byte[] hash, PrivateKey key, X509CertificateHolder certificate, X509CertificateHolder... chain)
			throws OperatorCreationException, CMSException, IOException
	{
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator()
				{
					@Override
					public org.bouncycastle.asn1.cms.AttributeTable getAttributes(@SuppressWarnings("rawtypes") Map params)
					{
						@SuppressWarnings("unchecked")
						Map<Object, Object> withHash = new HashMap<>(params);
						withHash.put(CMSAttributeTableGenerator.DIGEST, hash.clone());
						return super.getAttributes(withHash);
					}
				})
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(key), certificate));
		generator.addCertificate(certificate);
		for (X509CertificateHolder further : chain)
		{
			generator.addCertificate(further);
		}
		return generator.generate(new CMSAbsentContent(), false).getEncoded();
	}
}
