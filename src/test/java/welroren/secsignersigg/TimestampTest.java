/*
 * Starts a local time stamp authority and asks HttpTimestampClient for a token over a byte string.
 * The test checks that the token's message imprint is the SHA-256 of the data and verifies the
 * token's CMS signature against the authority's certificate. The authority is stopped in finally,
 * even when an assertion fails.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.Test;

import stubs.tsa.TsaStandIn;

/** Time stamps from the time stamp authority (its stand-in): a token over the hash, signed by the authority. */
class TimestampTest
{
	@Test
	void tokenOverTheDocumentsHashVerifiesAndTheDaysLimitRefuses() throws Exception
	{
		TsaStandIn tsa = new TsaStandIn();
		String url = tsa.start();
		try
		{
			byte[] data = "signature value".getBytes();
			RandomSource random = new RandomSource(new SecureRandom());
			// The seventh argument is -1 here but 0 in the second client below, and with 0 the
			// request is refused with code 2016.
			TimestampToken token = new HttpTimestampClient(null, url, null, 0, 0, random, -1, null, null, new SignOptions())
					.requestTimestamp(data, null);
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), token.getMessageImprint());
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(tsa.certificate()));
			// The token's encoding is parsed again with BouncyCastle, and validate throws if the
			// signature does not verify with the authority's certificate.
			new TimeStampToken(new org.bouncycastle.cms.CMSSignedData(token.getEncoded()))
					.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));

			ConfigException refused = assertThrows(ConfigException.class,
					() -> new HttpTimestampClient(null, url, null, 0, 0, random, 0, null, null, new SignOptions()).requestTimestamp(data, null));
			assertEquals(2016, refused.getCode());
		}
		finally
		{
			tsa.stop();
		}
	}
}
