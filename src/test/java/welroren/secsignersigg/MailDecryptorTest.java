/*
 * Builds a self-signed RSA certificate and a PKCS#12 key store, then files them as the active soft
 * sign unit of user 5 in org 1 next to a profile holding the recipient's address. It then wraps an
 * AES-encrypted CMS envelope in a base64 S/MIME mail. Given the recipient addresses and the org
 * id, MailDecryptor.decryptMail must find the unit through the profile and return the inner text
 * part. A mail that is already plain, an address without a profile and a wrong org id are each
 * refused with ConfigException.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.IdProfile;

/**
 * An S/MIME encrypted mail decrypted with the soft sign unit of its recipient, found by e-mail address.
 */
class MailDecryptorTest extends DatabaseTest
{
	@Test
	void decryptsWithRecipientsSoftKey() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair keys = g.generateKeyPair();
		// Issuer and subject are the same name, so the certificate is signed with its own pair's
		// private key, valid from now for 86400000 ms, one day.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Ann"), BigInteger.ONE,
			new Date(), new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=Ann"), keys.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty store. The key entry and the store use the password
		// that is also set on the unit below, the only password the decryption is given.
		p12.load(null, null);
		p12.setKeyEntry("ann", keys.getPrivate(), "secret".toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream key = new ByteArrayOutputStream();
		p12.store(key, "secret".toCharArray());

		IdProfile profile = new IdProfile();
		profile.setUserIdId(5L);
		profile.setEmailAddress("ann@example.com");
		DaoFactory.getDao(ProfileFactory.class).insert(profile, connection);
		SoftSignUnit unit = new SoftSignUnit();
		unit.setUserIdId(5L);
		unit.setOrgId(1L);
		unit.setKeyBytes(key.toByteArray());
		unit.setCertificate(cert.getEncoded());
		unit.setEncrPassword("secret");
		unit.setActive(true);
		unit.setIsSeal(false);
		unit.setAuthPwdIsInitial(false);
		DaoFactory.getDao(SoftSignUnitDao.class).insert(unit, connection);

		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		// The certificate's public key wraps the AES-128 content key, so only the private key in
		// the PKCS#12 store opens the envelope.
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
		byte[] inner = "Content-Type: text/plain\r\n\r\nHello Ann".getBytes(StandardCharsets.US_ASCII);
		byte[] cms = gen.generate(new CMSProcessableByteArray(inner), new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
		// The MIME encoder splits the base64 into lines, and the content type marks the body as
		// enveloped data.
		byte[] mail = ("Subject: x\r\nContent-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(cms)).getBytes(StandardCharsets.US_ASCII);

		ContextHolder encrypted = ContextHolder.create(null, mail);
		ContextHolder plain = MailDecryptor.decryptMail(encrypted, new String[] { "ann@example.com" }, 1L, connection);
		// The result is a text holder whose body is the inner content after its blank header line.
		assertEquals(ContextHolder.TYPE_TEXT, plain.getType());
		assertEquals("Hello Ann", new String(plain.getBody(), StandardCharsets.US_ASCII));

		// a plain mail, a recipient without profile, or a unit of another org are refused
		assertThrows(ConfigException.class, () -> MailDecryptor.decryptMail(plain, new String[] { "ann@example.com" }, 1L, connection));
		assertThrows(ConfigException.class, () -> MailDecryptor.decryptMail(encrypted, new String[] { "bob@example.com" }, 1L, connection));
		assertThrows(ConfigException.class, () -> MailDecryptor.decryptMail(encrypted, new String[] { "ann@example.com" }, 2L, connection));
	}
}
