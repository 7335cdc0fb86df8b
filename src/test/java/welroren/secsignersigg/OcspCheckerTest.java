package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
		String url = responder.start();
		try
		{
			Certificate ca = new Certificate(responder.caCertificate());
			Certificate good = new Certificate(responder.issue("CN=Erika Muster", TestCerts.keyPair().getPublic()));
			X509Certificate revokedCert = responder.issue("CN=Max Muster", TestCerts.keyPair().getPublic());
			// The revocation is dated an hour back (3600000 ms), so it is already in force when
			// the checker asks.
			responder.revoke(revokedCert.getSerialNumber(), new Date(System.currentTimeMillis() - 3600000L), 1);
			Certificate revoked = new Certificate(revokedCert);
			ChainValidator validator = new ChainValidator(new TrustAnchors(Map.of("ca", new X509Cert(ca.getCertificate())), null, null));
			OcspChecker checker = new OcspChecker(new HashMap<>(), null, 10, 30, new GeneralOptions());

			OcspCheckResult goodResult = new OcspCheckResult(new Date());
			checker.checkCertificate(good, ca, true, goodResult, null, false, validator);
			// A good answer gives result code 0 and keeps the encoded response.
			assertEquals(0, goodResult.getResultCode());
			assertNotNull(goodResult.getEncodedResponse());
			assertFalse(goodResult.isRevoked());

			OcspCheckResult revokedResult = new OcspCheckResult(new Date());
			ConfigException refused = assertThrows(ConfigException.class,
				() -> checker.checkCertificate(revoked, ca, true, revokedResult, null, false, validator));
			assertEquals(308, refused.getCode());
			assertEquals(1, revokedResult.getResultCode());

			// asked at the given URL about a certificate of another issuer: the answer does not fit it
			Certificate other = new Certificate(TestCerts.cert("CN=Other", TestCerts.keyPair(), "CN=Other CA", TestCerts.keyPair(), false, null));
			// With the URL given and the flag true, the responder's answer is checked against a
			// certificate it never issued and is refused with 309.
			ConfigException wrong = assertThrows(ConfigException.class,
				() -> checker.checkCertificate(other, ca, false, new OcspCheckResult(new Date()), url, true, validator));
			assertEquals(309, wrong.getCode());
		}
		finally
		{
			// Stopped in finally, so a failed assertion does not leave the responder running.
			responder.stop();
		}
	}
}
