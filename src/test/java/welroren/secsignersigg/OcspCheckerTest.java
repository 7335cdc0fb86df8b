/*
 * Tests OcspChecker against a local OCSP responder and against a hand-built response. The first
 * two tests issue certificates under the responder's CA and let the checker query the responder.
 * The third builds a signed GOOD response with Bouncy Castle and passes it straight to
 * validateOcspResponse. Each check gets a ChainValidator that trusts only the CA, and refusals
 * arrive as ConfigException with a code the tests compare.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.jupiter.api.Test;

import stubs.ocsp.OcspStandIn;
import welroren.common.GeneralOptions;

/** OCSP checks at the responder the certificates name: a good certificate passes, a revoked one is refused. */
class OcspCheckerTest
{
	@Test
	void goodCertificatePassesRevokedIsRefused() throws Exception
	{
		OcspStandIn responder = new OcspStandIn();
		// The returned URL is passed to the checker only in the other-issuer case; the other calls
		// pass null for it.
		String url = responder.start();
		try
		{
			Certificate ca = new Certificate(responder.caCertificate());
			Certificate good = new Certificate(responder.issue("CN=Erika Muster", TestCerts.keyPair().getPublic()));
			X509Certificate revokedCert = responder.issue("CN=Max Muster", TestCerts.keyPair().getPublic());
			// The revocation time lies one hour (3600000 ms) in the past, so it already applies
			// when the check runs.
			responder.revoke(revokedCert.getSerialNumber(), new Date(System.currentTimeMillis() - 3600000L), 1);
			Certificate revoked = new Certificate(revokedCert);
			// The validator trusts only the responder's CA certificate.
			ChainValidator validator = new ChainValidator(new TrustAnchors(Map.of("ca", new X509Cert(ca.getCertificate())), null, null));
			OcspChecker checker = new OcspChecker(new HashMap<>(), null, 10, 30, new GeneralOptions());

			// The check fills this result object: for a good certificate the result code is 0, the
			// encoded response is kept and the revoked flag is false.
			OcspCheckResult goodResult = new OcspCheckResult(new Date());
			checker.checkCertificate(good, ca, true, goodResult, null, false, validator);
			assertEquals(0, goodResult.getResultCode());
			assertNotNull(goodResult.getEncodedResponse());
			assertFalse(goodResult.isRevoked());

			OcspCheckResult revokedResult = new OcspCheckResult(new Date());
			// A revoked certificate is refused with code 308, but the result object has still been
			// filled, with result code 1.
			ConfigException refused = assertThrows(ConfigException.class,
				() -> checker.checkCertificate(revoked, ca, true, revokedResult, null, false, validator));
			assertEquals(308, refused.getCode());
			assertEquals(1, revokedResult.getResultCode());

			// asked at the given URL about a certificate of another issuer: the answer does not fit it
			Certificate other = new Certificate(TestCerts.cert("CN=Other", TestCerts.keyPair(), "CN=Other CA", TestCerts.keyPair(), false, null));
			// The certificate comes from another issuer but is asked about at the given URL; the
			// answer does not fit it, which gives code 309.
			ConfigException wrong = assertThrows(ConfigException.class,
				() -> checker.checkCertificate(other, ca, false, new OcspCheckResult(new Date()), url, true, validator));
			assertEquals(309, wrong.getCode());
		}
		finally
		{
			responder.stop();
		}
	}

	@Test
	void checkerWithoutOptionsChecksWithoutResultObject() throws Exception
	{
		OcspStandIn responder = new OcspStandIn();
		responder.start();
		try
		{
			Certificate ca = new Certificate(responder.caCertificate());
			Certificate good = new Certificate(responder.issue("CN=Erika Muster", TestCerts.keyPair().getPublic()));
			ChainValidator validator = new ChainValidator(new TrustAnchors(Map.of("ca", new X509Cert(ca.getCertificate())), null, null));
			// Null options and a null result object are accepted, and a good certificate passes
			// without throwing.
			new OcspChecker(new HashMap<>(), null, 10000, 30000, null).checkCertificate(good, ca, true, null, null, false, validator);
		}
		finally
		{
			responder.stop();
		}
	}

	@Test
	void staleResponseWithoutCheckDateIsUnknown() throws Exception
	{
		// a good answer signed by the CA, produced ten minutes ago, without next update and nonce
		KeyPair caKeys = TestCerts.keyPair();
		// A self-signed CA (its own issuer, CA flag true) that also signs the response below.
		X509Certificate caCert = TestCerts.cert("CN=Old CA", caKeys, "CN=Old CA", caKeys, true, null);
		X509Certificate eeCert = TestCerts.cert("CN=Erika Muster", TestCerts.keyPair(), "CN=Old CA", caKeys, false, null);
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		// The responder id is built from the CA's public key, and SHA-1 is the hash used for the
		// certificate id.
		BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(caKeys.getPublic(), digests.get(CertificateID.HASH_SHA1));
		Date produced = new Date(System.currentTimeMillis() - 600000L);
		// A single GOOD entry whose this-update time is ten minutes back, with no next-update
		// time.
		builder.addResponse(new CertificateID(digests.get(CertificateID.HASH_SHA1), new JcaX509CertificateHolder(caCert),
			eeCert.getSerialNumber()), CertificateStatus.GOOD, produced, (Date) null);
		// Wrapped as a SUCCESSFUL response, signed with SHA256withECDSA under the CA key and
		// carrying the CA certificate, so TestCerts key pairs have to be EC keys.
		byte[] answer = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
			new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate()),
			new X509CertificateHolder[] { new JcaX509CertificateHolder(caCert) }, produced)).getEncoded();

		Certificate ca = new Certificate(caCert);
		ChainValidator validator = new ChainValidator(new TrustAnchors(Map.of("ca", new X509Cert(caCert)), null, null));
		OcspChecker checker = new OcspChecker(new HashMap<>(), null, 10, 30, new GeneralOptions());
		// A result object without a check date.
		OcspCheckResult result = new OcspCheckResult(null);
		// Validated directly, with no network call: a ten-minute-old answer with no next update
		// and no check date is refused with code 319 and leaves result code 2.
		ConfigException stale = assertThrows(ConfigException.class, () -> checker.validateOcspResponse(
			new Certificate(eeCert), ca, new OcspResponse(answer), result, validator, null, true));
		assertEquals(319, stale.getCode());
		assertEquals(2, result.getResultCode());
	}
}
