/*
 * Talks to the sign-me API over HTTP: each public method builds name/value parameters, sends them
 * through call, and turns the XML answer into a person, verification process, signer status, sign
 * process or challenge with the child and text helpers. create logs in without authorization and
 * stores the bearer token and its expiry, which every later authorized call sends; refresh renews
 * that token shortly before it runs out. GET and DELETE carry the parameters in the query, the
 * other methods in a form body. An error root element becomes a SignMeException with sign-me's
 * code, a non-2xx status one without code, and a network or parse failure a PortalException.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A logged in session at the sign-me API (XML over HTTPS at the environment's base URL): persons
 * and their identity verifications, signer states, sign processes over document hashes and the
 * challenges that authorize seal processes. Answers with an error element become
 * {@link SignMeException}s with sign-me's error code; a failed connection becomes a
 * {@link PortalException}.
 */
public class SignMeSession
{
	/** A token closer to its expiry than this is renewed. */
	private static final long RENEW_BEFORE_MILLIS = 30000L;

	/**
	 * Shared by all calls; the 20-second limit covers only opening a connection, while call gives
	 * each request its own 60-second limit.
	 */
	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
	/**
	 * Kept without trailing slashes, so the paths, which all start with a slash, join it with
	 * exactly one slash.
	 */
	private final String baseUrl;
	private final Long orgId;
	/**
	 * Null until login has run; every authorized call sends it as the bearer token.
	 */
	private String token;
	/**
	 * Epoch milliseconds at which the token runs out, computed by login.
	 */
	private long expires;

	private SignMeSession(String environment, Long orgId)
	{
		// Strips every trailing slash: a base ending in "//" loses both.
		this.baseUrl = environment.replaceAll("/+$", "");
		this.orgId = orgId;
	}

	/**
	 * Logs in at the sign-me API.
	 *
	 * @param environment the API's base URL
	 */
	public static SignMeSession create(String environment, String clientId, String clientSecret, String user, String password,
			String apiKey, Long orgId) throws SignMeException, PortalException
	{
		// The login call is sent unauthorized because no token exists yet; login then stores the
		// token and its lifetime, so the session must be built this way before any authorized
		// call.
		SignMeSession session = new SignMeSession(environment, orgId);
		session.login(session.call("POST", "/api/login", false, "client_id", clientId, "client_secret", clientSecret,
				"username", user, "password", password, "api_key", apiKey));
		return session;
	}

	/**
	 * Renews the session's token; false when the session cannot be renewed (then a new one is
	 * created).
	 */
	public boolean refresh() throws SignMeException, PortalException
	{
		// False when the session never logged in or its token has already run out; renewing is
		// then impossible and the caller needs a new session.
		if (token == null || expires < System.currentTimeMillis())
		{
			return false;
		}
		// With 45 s left, 45000 > 30000 and the token is kept without a call; with 20 s left the
		// refresh call below runs with the current token and login stores the new token and
		// expiry.
		if (expires - System.currentTimeMillis() > RENEW_BEFORE_MILLIS)
		{
			return true;
		}
		login(call("POST", "/api/refresh", true));
		return true;
	}

	/**
	 * The organisation the session works for.
	 */
	public Long getOrg()
	{
		return orgId;
	}

	/**
	 * The values as "key=value" pairs for the log.
	 */
	public static String formatValues(Map<String, Object> values)
	{
		// Example: a map with a=1 and b=true gives "a=1, b=true", in the map's iteration order;
		// null gives an empty string.
		return values == null ? "" : values.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", "));
	}

	/**
	 * The person with the user name (or the signer identity ID); null if sign-me knows none.
	 */
	public SignMePerson findPerson(String userName, String signerIdentityId) throws SignMeException, PortalException
	{
		try
		{
			// When the answer has no person element, person() returns null.
			return person(child(call("GET", "/api/person", true, "username", userName, "signerIdentityId", signerIdentityId), "person"));
		}
		catch (SignMeException e)
		{
			// Only this error code is turned into null; every other SignMeException is rethrown
			// unchanged.
			if ("E001.000.04/040004".equals(e.getErrorCode()))
			{
				return null;
			}
			throw e;
		}
	}

	/**
	 * Registers a person under the reference ID and starts the verification of its identity.
	 */
	public IdentityVerificationProcess registerPerson(String verificationType, String referenceId, String label, SignMePersonData person,
			SignMeProcessUrls processUrls, Connection con) throws SignMeException, PortalException
	{
		// The reference ID is sent as the user name at registration and then used as the user name
		// of the verification.
		register(referenceId, label, person);
		return startIdentityVerification(verificationType, referenceId, processUrls, con);
	}

	/**
	 * Registers a person without user name of its own (a shadow account) and starts the
	 * verification of its identity.
	 */
	public IdentityVerificationProcess registerShadowAccount(String verificationType, SignMePersonData person, SignMeProcessUrls processUrls,
			Connection con) throws SignMeException, PortalException
	{
		// The null user name and label are dropped from the form by call, so none are sent; the
		// verification then goes by the signer identity ID sign-me returned.
		SignMePerson registered = register(null, null, person);
		return startSignerVerification(verificationType, registered.getSignerIdentityId(), processUrls, con);
	}

	private SignMePerson register(String userName, String label, SignMePersonData person) throws SignMeException, PortalException
	{
		return person(child(call("POST", "/api/person", true, "username", userName, "label", label, "firstName", person.getFirstName(),
				"lastName", person.getLastName(), "email", person.getEmail(), "phone", person.getPhone()), "person"));
	}

	public IdentityVerificationProcess startIdentityVerification(String verificationType, String userName, SignMeProcessUrls processUrls,
			Connection con) throws SignMeException, PortalException
	{
		// Same endpoint as startSignerVerification; only the identifying parameter differs. Null
		// or empty URLs are left out of the form.
		return verification(call("POST", "/api/verification", true, "type", verificationType, "username", userName,
				"successUrl", processUrls.getSuccessUrl(), "failUrl", processUrls.getFailUrl(), "cancelUrl", processUrls.getCancelUrl()));
	}

	public IdentityVerificationProcess startSignerVerification(String verificationType, String signerIdentityId,
			SignMeProcessUrls processUrls, Connection con) throws SignMeException, PortalException
	{
		return verification(call("POST", "/api/verification", true, "type", verificationType, "signerIdentityId", signerIdentityId,
				"successUrl", processUrls.getSuccessUrl(), "failUrl", processUrls.getFailUrl(), "cancelUrl", processUrls.getCancelUrl()));
	}

	public IdentityVerificationProcess getVerificationProcess(String processId, String verificationType) throws SignMeException, PortalException
	{
		// The process ID goes into the path with the same form encoding as parameters.
		return verification(call("GET", "/api/verification/" + encode(processId), true, "type", verificationType));
	}

	/**
	 * The signer status of the person with the user name (or the signer identity ID).
	 */
	public SignerStatus getSignerStatus(String userName, String signerIdentityId, String verificationType) throws SignMeException, PortalException
	{
		Element response = call("GET", "/api/signerstatus", true, "username", userName, "signerIdentityId", signerIdentityId,
				"type", verificationType);
		SignerStatus status = new SignerStatus();
		status.setSignerIdentityId(text(response, "signerIdentityId"));
		// text gives null for a missing element and Boolean.parseBoolean(null) is false, so absent
		// flags read as false.
		status.setSignerExisting(Boolean.parseBoolean(text(response, "signerExisting")));
		status.setMobileNumberStored(Boolean.parseBoolean(text(response, "mobileNumberStored")));
		status.setMobileNumberVerified(Boolean.parseBoolean(text(response, "mobileNumberVerified")));
		status.setSignerNeedsIdentificationAndTokenCreation(Boolean.parseBoolean(text(response, "signerNeedsIdentificationAndTokenCreation")));
		return status;
	}

	public void removeIdentity(String userName) throws SignMeException, PortalException
	{
		call("DELETE", "/api/person", true, "username", userName);
	}

	/**
	 * Starts a sign process over the documents' hashes for the person with the user name (or the
	 * signer identity ID); the signer confirms it at the process's URL.
	 */
	public SignProcess createSignProcess(String userName, String signerIdentityId, String externalProcessId, List<DocumentHash> hashes,
			SignMeProcessUrls processUrls) throws SignMeException, PortalException
	{
		// nz turns null into an empty string, which call then drops along with its name, so absent
		// IDs are simply not sent.
		List<String> params = new ArrayList<>(List.of("username", nz(userName), "signerIdentityId", nz(signerIdentityId),
				"externalProcessId", nz(externalProcessId), "successUrl", processUrls.getSuccessUrl(), "failUrl", processUrls.getFailUrl(),
				"cancelUrl", processUrls.getCancelUrl()));
		// Each document adds its own hash, name and content parameters, so the form repeats these
		// names once per document, in list order; the hash bytes go as Base64.
		for (DocumentHash hash : hashes)
		{
			params.add("hash");
			params.add(Base64.getEncoder().encodeToString(hash.getHash()));
			params.add("name");
			params.add(nz(hash.getName()));
			params.add("content");
			params.add(nz(hash.getSignMeContent()));
		}
		return signProcess(call("POST", "/api/signprocess", true, params.toArray(new String[0])));
	}

	/**
	 * The state of a sign process; the flags tell which of the process's pages (failure, success,
	 * cancel) the signer came back from.
	 */
	public SignProcess getSignProcessState(String processId, boolean failure, boolean success, boolean cancel)
			throws SignMeException, PortalException
	{
		// The flags are always sent as "true" or "false", never empty, so all three reach sign-me.
		return signProcess(call("GET", "/api/signprocess/" + encode(processId), true, "failure", String.valueOf(failure),
				"success", String.valueOf(success), "cancel", String.valueOf(cancel)));
	}

	public void confirmSignProcess(String processId) throws SignMeException, PortalException
	{
		call("POST", "/api/signprocess/" + encode(processId) + "/confirm", true);
	}

	public void cancelSignProcess(String processId) throws SignMeException, PortalException
	{
		call("POST", "/api/signprocess/" + encode(processId) + "/cancel", true);
	}

	/**
	 * The challenge a seal signs to authorize the seal process.
	 */
	public byte[] requestChallenge(String externalProcessId, String apiKey, String signerIdentityId) throws SignMeException, PortalException
	{
		// The challenge arrives as Base64 text and is returned as raw bytes.
		return Base64.getDecoder().decode(text(call("POST", "/api/seal/challenge", true, "externalProcessId", externalProcessId,
				"api_key", apiKey, "signerIdentityId", signerIdentityId), "challenge"));
	}

	/**
	 * Answers the last challenge with the seal's signature (X9.62) over it.
	 */
	public void authorizeChallenge(byte[] signature) throws SignMeException, PortalException
	{
		call("POST", "/api/seal/authorize", true, "signature", Base64.getEncoder().encodeToString(signature));
	}

	private void login(Element response)
	{
		token = text(response, "token");
		// expiresIn is in seconds: an answer of 3600 sets expires to now plus 3,600,000 ms.
		expires = System.currentTimeMillis() + 1000L * Long.parseLong(text(response, "expiresIn"));
	}

	private SignProcess signProcess(Element response) throws SignMeException
	{
		List<ProcessItem> items = new ArrayList<>();
		// Without an items element the loop does not run and the process gets an empty item list.
		Element list = child(response, "items");
		for (Node n = list == null ? null : list.getFirstChild(); n != null; n = n.getNextSibling())
		{
			// Only direct item elements count; whitespace text and other nodes between them are
			// skipped.
			if (n instanceof Element && "item".equals(n.getLocalName() == null ? n.getNodeName() : n.getLocalName()))
			{
				String content = text((Element) n, "content");
				// An unknown status name makes Enum.valueOf throw IllegalArgumentException;
				// content is optional and decoded from Base64 when present.
				items.add(new ProcessItem(ProcessStatus.valueOf(text((Element) n, "status")),
						content == null ? null : Base64.getDecoder().decode(content)));
			}
		}
		try
		{
			Element signer = child(response, "signerCertificate");
			Element chain = child(response, "chainCertificate");
			// Both certificates are optional and stay null when their elements are missing.
			return new SignProcess(text(response, "id"), text(response, "url"), date(text(response, "validUntil")), items,
					signer == null ? null : new CertificateV2(new XmlNode(signer)), chain == null ? null : new CertificateV2(new XmlNode(chain)));
		}
		catch (ParseException e)
		{
			// Thrown without an error code, which sets it apart from errors that sign-me itself
			// reported.
			throw new SignMeException("Cannot read the sign process of sign-me: " + e.getMessage(), null);
		}
	}

	private static IdentityVerificationProcess verification(Element response)
	{
		IdentityVerificationProcess process = new IdentityVerificationProcess();
		process.setId(text(response, "id"));
		// An unknown or missing state makes Enum.valueOf throw, so the answer must carry a known
		// state.
		process.setState(VerificationState.valueOf(text(response, "state")));
		process.setValidUntil(date(text(response, "validUntil")));
		process.setRedirectUrl(text(response, "redirectUrl"));
		process.setFallbackUrl(text(response, "fallbackUrl"));
		process.setIdentityId(text(response, "identityId"));
		// A signer status is attached only when the answer names a signer identity, and then it
		// carries just that ID.
		if (text(response, "signerIdentityId") != null)
		{
			SignerStatus signer = new SignerStatus();
			signer.setSignerIdentityId(text(response, "signerIdentityId"));
			process.setSignerStatus(signer);
		}
		return process;
	}

	private static SignMePerson person(Element element)
	{
		if (element == null)
		{
			return null;
		}
		SignMePerson person = new SignMePerson();
		person.setUserName(text(element, "userName"));
		person.setSignerIdentityId(text(element, "signerIdentityId"));
		person.setFirstName(text(element, "firstName"));
		person.setLastName(text(element, "lastName"));
		person.setEmail(text(element, "email"));
		return person;
	}

	/**
	 * Sends a call with the parameters (name, value pairs; null values are left out) and returns
	 * the answer's root element.
	 */
	private Element call(String method, String path, boolean authorized, String... params) throws SignMeException, PortalException
	{
		StringBuilder form = new StringBuilder();
		// Parameters come as name, value pairs; the i + 1 bound skips a trailing name without
		// value, so five entries yield two pairs.
		for (int i = 0; i + 1 < params.length; i += 2)
		{
			// A null or empty value is left out together with its name.
			if (params[i + 1] != null && !params[i + 1].isEmpty())
			{
				form.append(form.length() == 0 ? "" : "&").append(encode(params[i])).append('=').append(encode(params[i + 1]));
			}
		}
		// GET and DELETE put the form into the query string and send no body; the other methods
		// send it as the body.
		boolean inQuery = method.equals("GET") || method.equals("DELETE");
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path + (inQuery && form.length() > 0 ? "?" + form : "")))
				.timeout(Duration.ofSeconds(60))
				.method(method, inQuery ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(form.toString()))
				.header("Content-Type", "application/x-www-form-urlencoded");
		if (authorized)
		{
			// Uses the token from the last login or refresh.
			request.header("Authorization", "Bearer " + token);
		}
		HttpResponse<byte[]> response;
		try
		{
			response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		}
		catch (IOException e)
		{
			throw new PortalException("Cannot reach the sign-me API at " + baseUrl + ": " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so code further up still sees the interruption.
			Thread.currentThread().interrupt();
			throw new PortalException("The call to the sign-me API was interrupted.", e);
		}
		Element root = parse(response.body());
		// The error element is checked before the status, so sign-me's code is kept even when the
		// status is 4xx or 5xx.
		if ("error".equals(root.getLocalName() == null ? root.getNodeName() : root.getLocalName()))
		{
			throw new SignMeException(path + "/" + text(root, "message") + "/" + text(root, "code"), text(root, "code"));
		}
		// Integer division keeps the class: 200 and 204 give 2 and pass, 404 gives 4 and fails.
		if (response.statusCode() / 100 != 2)
		{
			throw new SignMeException("The sign-me API answered " + path + " with HTTP status " + response.statusCode(), null);
		}
		return root;
	}

	private static Element parse(byte[] xml) throws PortalException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Secure processing caps resource use, and the next feature refuses any document with
			// a DOCTYPE declaration.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
		}
		catch (Exception e)
		{
			// Any failure, including an empty or malformed body, ends up here.
			throw new PortalException("Cannot read the answer of the sign-me API: " + e.getMessage(), e);
		}
	}

	private static Element child(Element parent, String name)
	{
		// Searches direct children only and returns the first match; the namespace is ignored by
		// comparing the local name, or the node name when there is none.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && name.equals(n.getLocalName() == null ? n.getNodeName() : n.getLocalName()))
			{
				return (Element) n;
			}
		}
		return null;
	}

	private static String text(Element parent, String name)
	{
		Element child = child(parent, name);
		// Text is trimmed and a blank result becomes null, so callers treat empty and missing
		// elements alike.
		String text = child == null ? null : child.getTextContent().trim();
		return text == null || text.isEmpty() ? null : text;
	}

	private static Date date(String text)
	{
		// Instant.parse expects the ISO-8601 instant form in UTC ending in "Z"; other forms throw
		// DateTimeParseException.
		return text == null ? null : Date.from(Instant.parse(text));
	}

	private static String nz(String text)
	{
		return text == null ? "" : text;
	}

	private static String encode(String text)
	{
		// Form encoding in UTF-8: a space becomes "+" and reserved characters are percent-encoded.
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}
}
