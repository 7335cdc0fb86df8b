package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.OAuthClient;
import welroren.secsignerext.TokenBundle;

/**
 * <p>Client of a remote signature provider with the Cloud Signature Consortium API (at the
 * provider's base URL, cloudSigCBaseUrl): the portal is the provider's OAuth client
 * (cloudSigCAccountId, its secret the provider's HTTP password). A signer authorizes the hashes of
 * his documents at the provider's authorization page ({@code /oauth2/authorize}, scope
 * "credential"), which sends him back to the portal's signature process page (mabRedirectUri
 * followed by the process id) with a code; the code gives a token for his signing credential
 * ({@code /oauth2/token}), with which the hashes are signed ({@code /csc/v1/signatures/signHash},
 * detached CMS signatures). A seal is signed at once with the org's credential (client
 * credentials).
 */
public class CloudSigConsortiumApi
{
	/** The object identifier of SHA-256, the hash algorithm of the documents' hashes. */
	private static final String SHA256_OID = "2.16.840.1.101.3.4.2.1";

	private final String baseUrl;
	private final String clientId;
	private final String clientSecret;
	private final String redirectBase;

	private CloudSigConsortiumApi(String baseUrl, String clientId, String clientSecret, String redirectBase)
	{
		this.baseUrl = baseUrl == null ? null : baseUrl.replaceAll("/+$", "");
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectBase = redirectBase;
	}

	public static CloudSigConsortiumApi create(RemoteSigProv provider)
	{
		return new CloudSigConsortiumApi(provider.getCloudSigCBaseUrl(), provider.getCloudSigCAccountId(), provider.getHttpBasicAuthPwd(),
				provider.getMabRedirectUri());
	}

	/**
	 * Starts the signature of the documents' hashes: for a seal they are signed at once with the
	 * org's credential; else the attachment names the page where the signer authorizes them.
	 *
	 * @param digitalSeal whether the documents are sealed remotely (the org's seal credential)
	 * @param anyDigitalSeal whether the documents are sealed (no signer authorizes them)
	 * @param processId the portal's id of the signature process
	 */
	public SignatureAttachment sign(SignableDocument[] documents, DataTap digest, boolean digitalSeal, boolean anyDigitalSeal,
			String processId) throws IOException, ParseException
	{
		SignatureAttachment attachment = new SignatureAttachment();
		attachment.setId(processId);
		attachment.setDocuments(documents);
		// anyDigitalSeal alone chooses the immediate path; digitalSeal only chooses which
		// credential list is asked for.
		if (anyDigitalSeal)
		{
			String token = oauth().requestClientCredentialsToken("service");
			signHashes(attachment, token, credential(token, digitalSeal));
			return attachment;
		}
		StringBuilder hashes = new StringBuilder();
		for (SignableDocument document : documents)
		{
			// These hashes go in the query string, so they use URL-safe Base64 without padding,
			// joined by commas. The JSON body in signHashes uses standard Base64.
			hashes.append(hashes.length() == 0 ? "" : ",").append(Base64.getUrlEncoder().withoutPadding().encodeToString(document.getHash()));
		}
		// The redirect_uri must be built exactly as in fetchSignatures, since the token request
		// sends it again. The state carries the process id back.
		attachment.setRedirectUrl(baseUrl + "/oauth2/authorize?response_type=code&scope=credential&client_id=" + RemoteSigHttp.encode(clientId)
				+ "&redirect_uri=" + RemoteSigHttp.encode(redirectUri(processId)) + "&numSignatures=" + documents.length + "&hash="
				+ RemoteSigHttp.encode(hashes.toString()) + "&hashAlgorithmOID=" + SHA256_OID + "&state=" + RemoteSigHttp.encode(processId));
		return attachment;
	}

	/**
	 * Fetches the signatures of the documents once the signer authorized them (the code his
	 * authorization gave); without a code there is nothing to fetch yet. A code the provider
	 * refuses ends the process with its error.
	 */
	public void fetchSignatures(SignatureAttachment attachment, String authorizationCode) throws IOException
	{
		// A finished attachment is never signed again, and a missing code means the signer has not
		// come back yet.
		if (authorizationCode == null || attachment.isFinished())
		{
			return;
		}
		// This call is outside the try, so a missing redirect base is thrown to the caller instead
		// of ending the process.
		String redirectUri = redirectUri(attachment.getId());
		TokenBundle token;
		try
		{
			token = oauth().requestAuthorizationCodeToken(authorizationCode, redirectUri, null);
		}
		catch (IOException | ParseException e)
		{
			attachment.setError("The authorization was refused: " + e.getMessage());
			return;
		}
		// The token may name its credential. Otherwise the first non-seal credential listed for
		// the token is used.
		String credential = token.getCredentialId() != null ? token.getCredentialId() : credential(token.getAccessToken(), false);
		signHashes(attachment, token.getAccessToken(), credential);
	}

	private String redirectUri(String processId) throws IOException
	{
		if (redirectBase == null)
		{
			throw new IOException("No redirect URI of the portal's signature process page is configured for the provider at " + baseUrl);
		}
		return redirectBase + processId;
	}

	private OAuthClient oauth()
	{
		return new OAuthClient(baseUrl + "/oauth2/token", null, null, clientId, clientSecret, null, null, false);
	}

	/**
	 * The first signing credential the token gives access to (with digitalSeal, a seal's).
	 */
	private String credential(String token, boolean digitalSeal) throws IOException
	{
		// The "seal" flag asks the provider to list seal credentials or personal signing
		// credentials.
		Map<String, Object> answer = RemoteSigHttp.postJson(baseUrl + "/csc/v1/credentials/list", Map.of("seal", digitalSeal), bearer(token));
		Object ids = answer.get("credentialIDs");
		if (!(ids instanceof List) || ((List<?>) ids).isEmpty())
		{
			throw new IOException("The provider at " + baseUrl + " gives no signing credential.");
		}
		// Only the first id is used when the provider lists several.
		return String.valueOf(((List<?>) ids).get(0));
	}

	private void signHashes(SignatureAttachment attachment, String token, String credential) throws IOException
	{
		List<String> hashes = new ArrayList<>();
		for (SignableDocument document : attachment.getDocuments())
		{
			hashes.add(Base64.getEncoder().encodeToString(document.getHash()));
		}
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("credentialID", credential);
		request.put("hash", hashes);
		request.put("hashAlgo", SHA256_OID);
		Map<String, Object> answer = RemoteSigHttp.postJson(baseUrl + "/csc/v1/signatures/signHash", request, bearer(token));
		Object signatures = answer.get("signatures");
		// Signatures are matched to documents by position, so the count must equal the number of
		// documents. Hashes were sent in document order.
		if (!(signatures instanceof List) || ((List<?>) signatures).size() != attachment.getDocuments().length)
		{
			// Sets the error and leaves the attachment unfinished.
			attachment.setError("The provider gave no signatures: " + answer.get("error"));
			return;
		}
		for (int i = 0; i < attachment.getDocuments().length; i++)
		{
			((DocumentContent) attachment.getDocuments()[i]).setSignature(Base64.getDecoder().decode(String.valueOf(((List<?>) signatures).get(i))));
		}
		attachment.setFinished(true);
	}

	private static Map<String, String> bearer(String token)
	{
		return Map.of("Authorization", "Bearer " + token);
	}
}
