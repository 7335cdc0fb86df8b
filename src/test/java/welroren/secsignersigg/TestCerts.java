/*
 * Builds key material for tests: 256-bit EC or 2048-bit RSA key pairs, X.509 v3 certificates
 * signed by a given issuer key, and soft sign units stored as PKCS #12 through the DAO. A
 * self-signed CA comes from cert with the same name and keys as subject and issuer and ca set to
 * true. Leaf certificates are then made by passing the CA's name and keys as issuer.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import welroren.secpki.bo.SoftSignUnit;

/**
 * Key pairs, certificates and soft sign units made for tests (BouncyCastle).
 */
final class TestCerts
{
	static KeyPair keyPair() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		return g.generateKeyPair();
	}

	static KeyPair rsaKeyPair() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** A certificate for the subject's key, signed by the issuer's key; ca makes it a CA; dns adds a DNS name. */
	static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys, boolean ca, String dns) throws Exception
	{
		// The current time in milliseconds is both the serial number and the base of the validity
		// window, which starts one minute back (60000 ms) and ends one day ahead (86400000 ms).
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now), new Date(now - 60000),
			new Date(now + 86400000L), new X500Name(subject), subjectKeys.getPublic());
		// Both extensions are critical; a CA gets only keyCertSign, a leaf gets digitalSignature
		// and keyEncipherment.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign : KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		// The subject alternative name is added only for a non-null dns, and as a non-critical
		// extension.
		if (dns != null)
		{
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, dns)));
		}
		// The signature algorithm follows the issuer's key, not the subject's: an RSA issuer signs
		// with SHA256withRSA and any other key with SHA256withECDSA, so an EC CA can sign a leaf
		// for an RSA key.
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder(
			"RSA".equals(issuerKeys.getPrivate().getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA").build(issuerKeys.getPrivate())));
	}

	/** Stores a soft sign unit of the user (its key and chain as PKCS #12, password "secret"). */
	static void softSignUnit(long orgId, long userIdId, PrivateKey key, X509Certificate[] chain, Connection connection) throws Exception
	{
		// load(null, null) makes an empty store; the one password "secret" protects the key entry
		// and the whole store, and is also set as the unit's password.
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("unit", key, "secret".toCharArray(), chain);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		p12.store(bytes, "secret".toCharArray());
		// The unit is stored active, not as a seal, and with a password marked as not initial.
		SoftSignUnit unit = new SoftSignUnit();
		unit.setOrgId(orgId);
		unit.setUserIdId(userIdId);
		unit.setKeyBytes(bytes.toByteArray());
		unit.setEncrPassword("secret");
		unit.setAuthPwdIsInitial(Boolean.FALSE);
		unit.setActive(Boolean.TRUE);
		unit.setIsSeal(Boolean.FALSE);
		DaoFactory.getDao(SoftSignUnitDao.class).insert(unit, connection);
	}
}
