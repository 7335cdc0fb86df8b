package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;

import stubs.signme.SignMeStandIn;

/** A remote signature at sign-me (its stand-in): identity verified, process started, confirmed, signed, cancelled. */
class SignMeRemoteSignatureTest extends DatabaseTest
{
	@Test
	void signerVerifiedSignsByRedirectAndAProcessIsCancelled() throws Exception
	{
		SignMeStandIn standIn = new SignMeStandIn("client", "secret", "portal", "pw", "key");
		String url = standIn.start();
		try
		{
			// SignMeRemoteSigner is refused here with a ConfigException about a missing licence
			// option, so the test builds the session directly.
			ConfigException refused = assertThrows(ConfigException.class,
					() -> new SignMeRemoteSigner(url, 1L, "portal", "pw", "key", "client", "secret"));
			assertTrue(refused.getMessage().contains("Licence option is missing"));

			SignMeSession session = SignMeSession.create(url, "client", "secret", "portal", "pw", "key", 1L);
			assertThrows(SignMeException.class, () -> SignMeSession.create(url, "client", "wrong", "portal", "pw", "key", 1L));
			// No person exists yet under the name erika, so findPerson returns null.
			assertNull(session.findPerson("erika", null));
			SignMePersonData data = new SignMePersonData();
			data.populateFromMap(Map.of("firstname", "Erika", "lastname", "Muster", "email", "e@example.org", "phone", "+4930123"));
			// Registration starts as PENDING, and until the redirect is followed the signer status
			// reports that identification and token creation are needed.
			IdentityVerificationProcess verification = session.registerPerson("FT_E_ID", "erika", "Erika", data,
					SignMeProcessUrls.of("http://portal/ack"), connection);
			assertEquals(VerificationState.PENDING, verification.getState());
			assertTrue(session.getSignerStatus("erika", null, null).isSignerNeedsIdentificationAndTokenCreation());
			// Once the redirect to the acknowledgement URL has been followed, the process reads
			// SUCCESS and the mobile number counts as verified.
			assertEquals("http://portal/ack", redirect(verification.getRedirectUrl()));
			assertEquals(VerificationState.SUCCESS, session.getVerificationProcess(verification.getId(), null).getState());
			assertTrue(session.getSignerStatus("erika", null, null).isMobileNumberVerified());

			// The PDF is prepared for its signature; the hash of the prepared bytes is signed remotely.
			java.io.ByteArrayOutputStream pdf = new java.io.ByteArrayOutputStream();
			try (org.apache.pdfbox.pdmodel.PDDocument doc = new org.apache.pdfbox.pdmodel.PDDocument())
			{
				doc.addPage(new org.apache.pdfbox.pdmodel.PDPage());
				doc.save(pdf);
			}
			// The same signing time is passed again when the document is prepared a second time
			// below.
			java.util.Date signingTime = new java.util.Date(1700000000000L);
			// Only the prepared bytes for signature field 0 are hashed and sent; the PDF itself
			// never goes to sign-me.
			byte[] content = new PdfContext(pdf.toByteArray()).getContentToSign(0, signingTime, null, null, true);
			DocumentHash document = hashOf("contract.pdf", content);
			// One process holds two document hashes; only the first item is checked in detail.
			SignProcess process = session.createSignProcess("erika", null, "p-1", List.of(document, hashOf("annex.pdf", new byte[] {7})),
					SignMeProcessUrls.of("http://portal/ack?p=1"));
			// Before the signer follows the process URL, the first item is REQUESTED; of the three
			// flags, the second is set only in the call whose item content is verified next.
			assertEquals(ProcessStatus.REQUESTED, session.getSignProcessState(process.getId(), false, false, false).getItems().get(0).getStatus());
			assertEquals("http://portal/ack?p=1", redirect(process.getUrl()));
			SignProcess signed = session.getSignProcessState(process.getId(), false, true, false);
			// After the redirect both items are returned, and the first is OK_VERIFIED with a CMS
			// signature as its content.
			assertEquals(2, signed.getItems().size());
			ProcessItem item = signed.getItems().get(0);
			assertEquals(ProcessStatus.OK_VERIFIED, item.getStatus());
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(standIn.signerCertificate()));
			assertTrue(new CMSSignedData(new CMSProcessableByteArray(content), item.getContent()).getSignerInfos().getSigners()
					.iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
			// The signature goes into the document prepared anew, as after the provider's callback.
			PdfContext prepared = new PdfContext(pdf.toByteArray());
			// The context has to prepare its signature field before setSignatureBytes can fill it;
			// the returned bytes are not needed here.
			prepared.getContentToSign(0, signingTime, null, null, true);
			prepared.setSignatureBytes(item.getContent());
			// Reading the signed bytes back shows exactly one signature.
			assertEquals(1, new PdfContext(prepared.getSignedBytes()).getSignatureCount());

			SignProcess cancelled = session.createSignProcess("erika", null, "p-2", List.of(document), SignMeProcessUrls.of("http://portal/ack"));
			// After cancelSignProcess, the call with the third flag set reports the item as
			// CANCELLED.
			session.cancelSignProcess(cancelled.getId());
			assertEquals(ProcessStatus.CANCELLED, session.getSignProcessState(cancelled.getId(), false, false, true).getItems().get(0).getStatus());
		}
		finally
		{
			standIn.stop();
		}
	}

	@Test
	void sealProcessAuthorizedOnlyByTheSealsChallengeSignature() throws Exception
	{
		SignMeStandIn standIn = new SignMeStandIn("client", "secret", "portal", "pw", "key");
		String url = standIn.start();
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(256);
			KeyPair seal = generator.generateKeyPair();
			standIn.sealKey(seal.getPublic());
			SignMeSession session = SignMeSession.create(url, "client", "secret", "portal", "pw", "key", 1L);
			SignMePersonData data = new SignMePersonData();
			data.populateFromMap(Map.of("lastname", "Seal"));
			// A shadow account with only a last name yields a signer identity id, which
			// createSignProcess then takes in place of a user name.
			String signerId = session.registerShadowAccount(null, data, SignMeProcessUrls.of("http://portal/ack"), connection)
					.getSigner().getSignerIdentityId();
			DocumentHash document = new DocumentHash();
			document.setHash(new byte[32], new Digest());
			SignProcess process = session.createSignProcess(null, signerId, "s-1", List.of(document), SignMeProcessUrls.of("http://portal/ack"));
			// The first challenge is requested but never signed; a signature over other bytes is
			// refused, and the next request returns a different challenge.
			byte[] wrong = session.requestChallenge(process.getId(), "key", signerId);
			assertThrows(SignMeException.class, () -> session.authorizeChallenge(sign(seal, new byte[] {1})));
			byte[] challenge = session.requestChallenge(process.getId(), "key", signerId);
			assertFalse(java.util.Arrays.equals(wrong, challenge));
			// The seal signs the builder's encoding of the challenge rather than the raw
			// challenge.
			SealChallengeBuilder builder = new SealChallengeBuilder();
			builder.setChallenge(challenge);
			// The seal's unit gives a plain signature (r and s), which goes out in X9.62 form.
			session.authorizeChallenge(X962Converter.convert(sign(seal, builder.getEncoded())));
			assertEquals(ProcessStatus.OK_VERIFIED, session.getSignProcessState(process.getId(), false, false, false).getItems().get(0).getStatus());
		}
		finally
		{
			standIn.stop();
		}
	}

	/**
	 * Hashes the content with Digest and stores the hash, the digest and the name in a new
	 * DocumentHash.
	 */
	private static DocumentHash hashOf(String name, byte[] content)
	{
		Digest digest = new Digest();
		digest.update(content);
		DocumentHash document = new DocumentHash();
		document.setName(name);
		document.setHash(digest.digest(), digest);
		return document;
	}

	/**
	 * The P1363 format gives the raw concatenated r and s values, like the seal's unit; callers
	 * convert it with X962Converter where X9.62 form is required.
	 */
	private static byte[] sign(KeyPair keys, byte[] data) throws Exception
	{
		Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
		signature.initSign(keys.getPrivate());
		signature.update(data);
		return signature.sign();
	}

	/**
	 * HttpClient's default redirect policy is NEVER, so the 302 itself is received and its
	 * Location header can be returned, or null if it is absent.
	 */
	private static String redirect(String url) throws Exception
	{
		HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
				HttpResponse.BodyHandlers.discarding());
		assertEquals(302, response.statusCode());
		return response.headers().firstValue("Location").orElse(null);
	}
}
