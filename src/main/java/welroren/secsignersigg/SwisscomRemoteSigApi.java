package welroren.secsignersigg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import welroren.secpki.bo.RemoteSigProv;

/**
 * <p>Client of Swisscom's All-in Signing Service (AIS) with its Multiple Authentication Broker
 * (MAB). The portal signs its requests with the seal of the provider's sign unit (its certificate
 * goes along), JSON to the provider's sign URL (signUrl) and pending URL (pendingUrl):
 * <ul>
 * <li>a signature of a person ({@link #startSignature}) gets an on-demand certificate and waits for
 * the person's consent: with a MAB client (mabClientId) at the MAB's login page, which sends the
 * person back to the portal's signature process page (mabRedirectUri followed by the process id)
 * with a code and the request's id ({@link #bind} redeems the code at the MAB's token endpoint,
 * named by mabWellKnownUrl, and gives it to the AIS); else in the person's mobile app;</li>
 * <li>a seal ({@link #sign}) is signed with the org's static key (the claimed identity) at once,
 * or asynchronously, or after a consent on a phone;</li>
 * <li>a pending request is asked for its state ({@link #poll}) until it is signed, cancelled,
 * timed out or failed.</li>
 * </ul>
 * The signatures are detached CMS signatures over the documents' hashes.
 */
public class SwisscomRemoteSigApi
{
	/** The signature of a person with an on-demand certificate, consented by a step-up authentication. */
	public static final String DEFAULT_MODE = "ondemand-stepup";

	/**
	 * May be null. Only send fails then, so creating the client always works.
	 */
	private final SealSigner clientSeal;
	private final RemoteSigProv provider;

	private SwisscomRemoteSigApi(SealSigner clientSeal, RemoteSigProv provider)
	{
		this.clientSeal = clientSeal;
		this.provider = provider;
	}

	/**
	 * @param clientSeal the seal the portal's requests are signed with (the provider's sign unit)
	 */
	public static SwisscomRemoteSigApi create(SealSigner clientSeal, RemoteSigProv provider)
	{
		return new SwisscomRemoteSigApi(clientSeal, provider);
	}

	/**
	 * Requests the signature of a person; the result names the page of his consent (null where he
	 * consents in his mobile app).
	 *
	 * @param loginHint how the person authenticates at the MAB, or null to let it choose
	 * @param msisdn the person's mobile number
	 * @param digitalSeal whether the documents are sealed remotely
	 * @param processId the portal's id of the signature process
	 */
	public SignatureResult startSignature(String loginHint, String msisdn, String mode, SignableDocument[] documents, DataTap digest,
			boolean digitalSeal, String processId) throws IOException, AciException
	{
		Map<String, Object> request = request(documents, digest);
		request.put("mode", mode);
		request.put("loginHint", loginHint);
		request.put("msisdn", msisdn);
		request.put("seal", digitalSeal);
		request.put("processId", processId);
		// Without a MAB client neither field is sent, and the person consents in his mobile app.
		// The process id is appended directly, so a redirect URI ending in "/" with process id 42
		// gives ".../42".
		if (provider.getMabClientId() != null)
		{
			request.put("mabClientId", provider.getMabClientId());
			request.put("redirectUri", provider.getMabRedirectUri() + processId);
		}
		SignatureResult result = new SignatureResult();
		result.setDocuments(documents);
		apply(result, send(provider.getSignUrl(), request));
		return result;
	}

	/**
	 * Signs with the static key of the claimed identity (a seal).
	 *
	 * @param skipConfirmation whether no consent on a phone is asked even with a mobile number
	 * @param msisdn the mobile number the consent is asked on, or null for none
	 * @param async whether the request is answered pending and polled
	 * @param message the text shown with the consent
	 * @param identifier who asks (the portal's host), shown with the consent
	 */
	public SignatureResult sign(String claimedIdentity, boolean skipConfirmation, String msisdn, SignableDocument[] documents, boolean async,
			DataTap digest, String message, String identifier) throws IOException, AciException
	{
		Map<String, Object> request = request(documents, digest);
		request.put("claimedIdentity", claimedIdentity);
		request.put("seal", Boolean.TRUE);
		// A null number asks no consent on a phone.
		request.put("msisdn", skipConfirmation ? null : msisdn);
		request.put("async", async);
		request.put("message", message);
		request.put("identifier", identifier);
		SignatureResult result = new SignatureResult();
		result.setDocuments(documents);
		apply(result, send(provider.getSignUrl(), request));
		return result;
	}

	/**
	 * Binds the person's consent at the MAB (the code and the request's id the MAB sent him back
	 * with) to the pending request; the code is used up.
	 *
	 * @return how the person authenticated, to be named as login hint of his next signature
	 */
	public String bind(SignatureResult result, String state) throws IOException, AciException
	{
		// The token endpoint is looked up in the discovery document on every bind.
		Map<String, Object> discovery = RemoteSigHttp.getJson(provider.getMabWellKnownUrl());
		Map<String, String> form = new LinkedHashMap<>();
		form.put("grant_type", "authorization_code");
		form.put("code", result.getAuthCode());
		form.put("client_id", provider.getMabClientId());
		form.put("client_secret", provider.getMabClientSecret());
		// Cleared before the token request, so a failed bind cannot offer the same authorization
		// code again.
		result.setAuthCode(null);
		Map<String, Object> token = RemoteSigHttp.postForm(String.valueOf(discovery.get("token_endpoint")), form, null);
		Map<String, Object> request = new LinkedHashMap<>();
		// The request's id that the MAB sent the person back with.
		request.put("responseId", state);
		request.put("accessToken", token.get("access_token"));
		Map<String, Object> answer = send(provider.getPendingUrl(), request);
		apply(result, answer);
		// Null when the answer names no login hint.
		return (String) answer.get("loginHint");
	}

	/**
	 * Asks the pending request for its state and takes the signatures once it is signed.
	 */
	public void poll(SignatureResult result) throws IOException, AciException
	{
		// Needs the request's id from an earlier answer.
		apply(result, send(provider.getPendingUrl(), Map.of("responseId", result.getResponseId())));
	}

	private static Map<String, Object> request(SignableDocument[] documents, DataTap digest)
	{
		List<Map<String, Object>> hashes = new ArrayList<>();
		for (SignableDocument document : documents)
		{
			// The list keeps the documents' order. apply relies on that order when it matches the
			// returned signatures to the documents.
			hashes.add(Map.of("hash", Base64.getEncoder().encodeToString(document.getHash()), "algorithm", digest.getAlgorithm()));
		}
		Map<String, Object> request = new LinkedHashMap<>();
		request.put("documents", hashes);
		return request;
	}

	/**
	 * Sends the request signed with the portal's seal.
	 *
	 * @throws AciException if the service answers with an error
	 */
	private Map<String, Object> send(String url, Map<String, ?> request) throws IOException, AciException
	{
		// Checked before anything is sent.
		if (clientSeal == null)
		{
			throw new IOException("The provider " + provider + " has no sign unit to sign the portal's requests with.");
		}
		// Serialized once, so the signed bytes are exactly the bytes posted.
		byte[] body = AbstractRestHandler.toJson(request).getBytes(StandardCharsets.UTF_8);
		Map<String, String> headers = new LinkedHashMap<>();
		try
		{
			// Only the first certificate of the chain goes along.
			headers.put("X-Client-Certificate", Base64.getEncoder().encodeToString(clientSeal.getCertificateChain()[0].getEncoded()));
			headers.put("X-Client-Signature", Base64.getEncoder().encodeToString(clientSeal.sign(body, false)));
		}
		catch (CertificateEncodingException e)
		{
			// Must stay before the general catch; a CertificateEncodingException is also an
			// Exception.
			throw new IOException("Cannot encode the certificate of " + clientSeal + ": " + e.getMessage(), e);
		}
		catch (Exception e)
		{
			throw new IOException("Cannot sign the request with " + clientSeal + ": " + e.getMessage(), e);
		}
		Map<String, Object> answer = RemoteSigHttp.postJson(url, body, headers);
		// An ERROR answer without a result code is not thrown. apply records its error in the
		// result instead.
		if ("ERROR".equals(answer.get("state")) && answer.get("resultCode") != null)
		{
			throw new AciException(String.valueOf(answer.get("resultCode")), String.valueOf(answer.get("error")));
		}
		return answer;
	}

	/**
	 * Takes the service's answer into the result: the request's id, the consent page, the state
	 * and the signatures.
	 */
	private static void apply(SignatureResult result, Map<String, Object> answer)
	{
		if (answer.get("responseId") != null)
		{
			result.setResponseId(String.valueOf(answer.get("responseId")));
			// The id is taken only from the first answer. Later answers update the request's id
			// but keep the result's id.
			if (result.getId() == null)
			{
				result.setId(result.getResponseId());
			}
		}
		if (answer.get("redirectUrl") != null)
		{
			result.setRedirectUrl(String.valueOf(answer.get("redirectUrl")));
		}
		String state = String.valueOf(answer.get("state"));
		switch (state)
		{
			case "SIGNED":
				// Signature i belongs to document i. The service is expected to return one per
				// document, in the order they were sent.
				List<?> signatures = (List<?>) answer.get("signatures");
				for (int i = 0; i < result.getDocuments().length; i++)
				{
					((DocumentContent) result.getDocuments()[i]).setSignature(Base64.getDecoder().decode(String.valueOf(signatures.get(i))));
				}
				result.setFinished(true);
				break;
			case "CANCELED":
				result.setCanceled(true);
				break;
			case "TIMEOUT":
				result.setTimedOut(true);
				break;
			case "ERROR":
				result.setError(String.valueOf(answer.get("error")));
				break;
			// Any other state leaves the flags unset, so the request is polled again.
			default:
				break;
		}
	}
}
