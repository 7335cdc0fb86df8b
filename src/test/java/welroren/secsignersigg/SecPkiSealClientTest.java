package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.sealserver.SealServerStandIn;
import welroren.secsignerext.OAuthClient;

/**
 * The seal client at the seal server stand-in: logged in (authorization code with PKCE), it seals
 * documents by their hashes and keeps the seal's certificate chain.
 */
class SecPkiSealClientTest
{
	@Test
	void loggedInClientSealsDocumentsAndKeepsTheChain() throws Exception
	{
		SealServerStandIn server = new SealServerStandIn("desktop-signer", "company-seal");
		String url = server.start();
		File dir = Files.createTempDirectory("seal").toFile();
		try
		{
			// The directory keeps the fetched certificate chain; a second client over the same
			// directory reads it back below.
			SecPkiSealClient client = new SecPkiSealClient(url, "desktop-signer", null, "company-seal", dir.getPath());
			// The login sends the system browser to the authorization URL; no browser can be opened
			// here, so the test is the browser and hands the code to the token exchange of the login.
			String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[36]);
			// S256 challenge: unpadded base64url of SHA-256 over the ASCII verifier, which must
			// match the verifier sent in the token exchange.
			String challenge = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
			String redirect = "http://localhost:47846/";
			HttpURLConnection browser = (HttpURLConnection) URI.create(url + "/OpenID_Authorize?response_type=code&client_id=desktop-signer&redirect_uri="
				+ URLEncoder.encode(redirect, StandardCharsets.UTF_8) + "&scope=openid&code_challenge=" + challenge + "&code_challenge_method=S256&state=s").toURL()
				.openConnection();
			// Redirects are not followed, so the code is read from the Location header and nothing
			// has to listen on the redirect port.
			browser.setInstanceFollowRedirects(false);
			String location = browser.getHeaderField("Location");
			// Takes the text from "code=" up to the first '&', so the code must come before state
			// in the Location.
			String code = location.substring(location.indexOf("code=") + 5, location.indexOf('&'));
			String token = new OAuthClient(url + "/OpenID_Token", null, null, "desktop-signer", null, null, null, true)
				.requestAuthorizationCodeToken(code, redirect, verifier).getAccessToken();
			// The access token is put into the private field so that the browser login is skipped.
			Field accessToken = SecPkiSealClient.class.getDeclaredField("accessToken");
			accessToken.setAccessible(true);
			accessToken.set(client, token);

			SealCertificate[] chain = client.getSealCertificates();
			assertEquals(2, chain.length);
			// The seal certificate comes first in the chain.
			assertArrayEquals(server.sealCertificate().getEncoded(), chain[0].getEncoded());
			// A fresh client loads the two certificates from the directory without asking the
			// server.
			assertEquals(2, new SecPkiSealClient(url, "desktop-signer", null, "company-seal", dir.getPath()).loadStoredSealCertificates().length);

			// two documents sealed in one go, each by its hash
			byte[] invoice = "Invoice 42".getBytes(StandardCharsets.UTF_8), offer = "Offer 7".getBytes(StandardCharsets.UTF_8);
			DocumentToSeal toSeal = toSeal("invoice", invoice), second = toSeal("offer", offer);
			client.sealDocuments(new DocumentToSeal[] { toSeal, second });
			SignedDataWrapper seal = SignedDataParser.parse(toSeal.getSignatures().get(0).getSealedData());
			assertTrue(seal.verify(0, invoice));
			// The first seal does not verify the second document, so each seal covers its own
			// hash.
			assertFalse(seal.verify(0, offer));
			assertTrue(SignedDataParser.parse(second.getSignatures().get(0).getSealedData()).verify(0, offer));

			// without a valid token the server refuses to seal
			accessToken.set(client, "expired");
			// A token the server rejects surfaces as ConfigException.
			assertThrows(ConfigException.class, () -> client.sealDocuments(new DocumentToSeal[] { toSeal }));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	void theLoginKeepsABrowserAnswerThatCameBeforeItWaits() throws Exception
	{
		// a free port, not the login's own: another program's connection may hold that one by chance
		int port;
		// Port 0 lets the system choose a free port; the socket is closed at the end of the block
		// so the callback server can bind that port.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		CallbackServer callback = new CallbackServer(port);
		callback.start();
		// a quick browser: the redirect with the code arrives before the login waits for it
		assertEquals(200, ((HttpURLConnection) URI.create("http://localhost:" + port + "/?code=c1&state=s").toURL().openConnection()).getResponseCode());
		// The preemptive timeout stops a wait that would otherwise hang the run.
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), callback::awaitAnswer);
		assertEquals("c1", callback.getAuthorizationCode());
	}

	/**
	 * One slot carrying the document's SHA-256 hash, which is what the seal is made over.
	 */
	static DocumentToSeal toSeal(String name, byte[] document) throws Exception
	{
		DocumentSlot slot = new DocumentSlot();
		slot.setHash(MessageDigest.getInstance("SHA-256").digest(document));
		DocumentToSeal toSeal = new DocumentToSeal(document, name);
		toSeal.setSignatures(List.of(slot));
		return toSeal;
	}
}
