/*
 * Stand-in for the sign-me remote signature service, a foreign server that cannot be had here: a
 * small HTTP server on localhost serving the calls welroren.secsignersigg.SignMeSession makes
 * (XML answers, errors as <error><code/><message/></error>):
 *   POST /api/login, /api/refresh            log in (client, user, API key) / renew the token
 *   GET|POST|DELETE /api/person              find, register, remove a person (identity)
 *   GET  /api/signerstatus                   the signer status of a person
 *   POST /api/verification, GET /api/verification/{id}   identity verification processes
 *   POST /api/signprocess, GET /api/signprocess/{id}, POST .../{id}/confirm|cancel   sign processes
 *   POST /api/seal/challenge, /api/seal/authorize        seal processes authorized by a challenge
 *     signed with the seal key given to sealKey(...)
 *   GET  /verify/{id}, /sign/{id}[?cancel=1]  the pages the person is sent to; they finish the
 *     process and redirect to the success (or cancel) URL, as the person's confirmation would.
 * Signing is real: each hash is signed as a detached CMS signature (signed attributes with the
 * hash as message digest) with a software EC key and a self-made certificate of the signer.
 * Run alone: SignMeStandIn <port> <client id> <client secret> <user> <password> <API key> (prints its
 * base URL).
 */
package stubs.signme;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.remotesig.HashSigner;
import stubs.remotesig.StandInExchange;

public class SignMeStandIn
{
	private static final String NOT_FOUND = "E001.000.04/040004";

	private final String clientId;
	private final String clientSecret;
	private final String user;
	private final String password;
	private final String apiKey;
	private final Map<String, Long> tokens = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> persons = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> verifications = new ConcurrentHashMap<>();
	private final Map<String, SignProcess> processes = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final KeyPair signerKeys;
	private final X509CertificateHolder signerCertificate;
	private PublicKey sealKey;
	private byte[] challenge;
	private String challengeProcess;
	private HttpServer server;
	private String base;

	private static final class SignProcess
	{
		String id;
		String signer;
		List<byte[]> hashes = new ArrayList<>();
		List<byte[]> signatures = new ArrayList<>();
		String state = "REQUESTED";
		String successUrl;
		String cancelUrl;
		Date validUntil = Date.from(Instant.now().plusSeconds(900));
	}

	/**
	 * @param clientId, clientSecret, user, password, apiKey the login it accepts
	 */
	public SignMeStandIn(String clientId, String clientSecret, String user, String password, String apiKey) throws Exception
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.user = user;
		this.password = password;
		this.apiKey = apiKey;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		signerKeys = generator.generateKeyPair();
		ContentSigner self = new JcaContentSignerBuilder("SHA256withECDSA").build(signerKeys.getPrivate());
		signerCertificate = new JcaX509v3CertificateBuilder(new X500Name("CN=sign-me stand-in signer"), BigInteger.valueOf(1),
				new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L * 365),
				new X500Name("CN=sign-me stand-in signer"), signerKeys.getPublic()).build(self);
	}

	/**
	 * The public key of the seal whose challenge signatures authorize seal processes.
	 */
	public void sealKey(PublicKey key)
	{
		this.sealKey = key;
	}

	/**
	 * The DER encoding of the certificate the signatures are made with.
	 */
	public byte[] signerCertificate() throws IOException
	{
		return signerCertificate.getEncoded();
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("sign-me stand-in: " + new SignMeStandIn(args[1], args[2], args[3], args[4], args[5]).start(Integer.parseInt(args[0])));
	}

	/**
	 * Starts listening on a free port of localhost; returns the base URL to give the client.
	 */
	public String start() throws IOException
	{
		return start(0);
	}

	/** The same on the port (0: a free one). */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
		return base;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			Map<String, List<String>> params = params(exchange);
			if (path.startsWith("/verify/") || path.startsWith("/sign/"))
			{
				page(exchange, path, params);
				return;
			}
			if (path.equals("/api/login"))
			{
				if (!clientId.equals(one(params, "client_id")) || !clientSecret.equals(one(params, "client_secret"))
						|| !user.equals(one(params, "username")) || !password.equals(one(params, "password"))
						|| !apiKey.equals(one(params, "api_key")))
				{
					error(exchange, 401, "E002.004.09/084009", "login refused");
					return;
				}
				reply(exchange, 200, token());
				return;
			}
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			Long expiry = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
			if (expiry == null || expiry < System.currentTimeMillis())
			{
				error(exchange, 401, "E002.004.09/084009", "not logged in");
				return;
			}
			if (path.equals("/api/refresh"))
			{
				tokens.remove(auth.substring(7));
				reply(exchange, 200, token());
			}
			else if (path.equals("/api/person"))
			{
				person(exchange, method, params);
			}
			else if (path.equals("/api/signerstatus"))
			{
				Map<String, String> person = find(params);
				if (person == null)
				{
					error(exchange, 404, NOT_FOUND, "unknown signer");
					return;
				}
				boolean identified = "true".equals(person.get("identified"));
				reply(exchange, 200, "<signerStatusResponse><signerIdentityId>" + person.get("signerIdentityId")
						+ "</signerIdentityId><signerExisting>true</signerExisting><mobileNumberStored>" + (person.get("phone") != null)
						+ "</mobileNumberStored><mobileNumberVerified>" + identified + "</mobileNumberVerified>"
						+ "<signerNeedsIdentificationAndTokenCreation>" + !identified
						+ "</signerNeedsIdentificationAndTokenCreation></signerStatusResponse>");
			}
			else if (path.equals("/api/verification") && method.equals("POST"))
			{
				Map<String, String> person = find(params);
				if (person == null)
				{
					error(exchange, 404, NOT_FOUND, "unknown person");
					return;
				}
				Map<String, String> verification = new HashMap<>();
				String id = UUID.randomUUID().toString();
				verification.put("id", id);
				verification.put("person", person.get("userName"));
				verification.put("state", "PENDING");
				verification.put("successUrl", one(params, "successUrl"));
				verifications.put(id, verification);
				reply(exchange, 200, verification(verification));
			}
			else if (path.startsWith("/api/verification/"))
			{
				Map<String, String> verification = verifications.get(path.substring(18));
				if (verification == null)
				{
					error(exchange, 404, NOT_FOUND, "unknown verification");
					return;
				}
				reply(exchange, 200, verification(verification));
			}
			else if (path.equals("/api/signprocess"))
			{
				Map<String, String> person = find(params);
				if (person == null)
				{
					error(exchange, 404, NOT_FOUND, "unknown signer");
					return;
				}
				SignProcess process = new SignProcess();
				process.id = UUID.randomUUID().toString();
				process.signer = person.get("userName");
				for (String hash : params.getOrDefault("hash", List.of()))
				{
					process.hashes.add(Base64.getDecoder().decode(hash));
				}
				process.successUrl = one(params, "successUrl");
				process.cancelUrl = one(params, "cancelUrl");
				processes.put(process.id, process);
				reply(exchange, 200, process(process));
			}
			else if (path.startsWith("/api/signprocess/"))
			{
				String[] parts = path.substring(17).split("/");
				SignProcess process = processes.get(parts[0]);
				if (process == null)
				{
					error(exchange, 404, NOT_FOUND, "unknown sign process");
					return;
				}
				if (parts.length > 1 && parts[1].equals("cancel"))
				{
					process.state = "CANCELLED";
				}
				else if (parts.length > 1 && parts[1].equals("confirm"))
				{
					sign(process);
				}
				reply(exchange, 200, process(process));
			}
			else if (path.equals("/api/seal/challenge"))
			{
				challenge = new byte[32];
				random.nextBytes(challenge);
				challengeProcess = one(params, "externalProcessId");
				reply(exchange, 200, "<challengeResponse><challenge>" + Base64.getEncoder().encodeToString(challenge)
						+ "</challenge></challengeResponse>");
			}
			else if (path.equals("/api/seal/authorize"))
			{
				if (!authorized(Base64.getDecoder().decode(one(params, "signature"))))
				{
					error(exchange, 403, "E003.001.01/031001", "challenge signature refused");
					return;
				}
				for (SignProcess process : processes.values())
				{
					if (process.id.equals(challengeProcess) && process.state.equals("REQUESTED"))
					{
						sign(process);
					}
				}
				challenge = null;
				reply(exchange, 200, "<authorizeResponse><authorized>true</authorized></authorizeResponse>");
			}
			else
			{
				error(exchange, 404, NOT_FOUND, "no such call " + path);
			}
		}
		catch (Exception e)
		{
			error(exchange, 500, "E000.000.00/000000", String.valueOf(e.getMessage()));
		}
	}

	private void person(HttpExchange exchange, String method, Map<String, List<String>> params) throws IOException
	{
		if (method.equals("POST"))
		{
			Map<String, String> person = new HashMap<>();
			String userName = one(params, "username");
			person.put("userName", userName == null ? "shadow-" + UUID.randomUUID() : userName);
			person.put("signerIdentityId", UUID.randomUUID().toString());
			for (String field : new String[] {"firstName", "lastName", "email", "phone"})
			{
				if (one(params, field) != null)
				{
					person.put(field, one(params, field));
				}
			}
			persons.put(person.get("userName"), person);
			reply(exchange, 200, "<personResponse>" + person(person) + "</personResponse>");
			return;
		}
		Map<String, String> person = find(params);
		if (person == null)
		{
			error(exchange, 404, NOT_FOUND, "unknown person");
			return;
		}
		if (method.equals("DELETE"))
		{
			persons.remove(person.get("userName"));
		}
		reply(exchange, 200, "<personResponse>" + person(person) + "</personResponse>");
	}

	private void page(HttpExchange exchange, String path, Map<String, List<String>> params) throws Exception
	{
		String target;
		if (path.startsWith("/verify/"))
		{
			Map<String, String> verification = verifications.get(path.substring(8));
			if (verification == null)
			{
				error(exchange, 404, NOT_FOUND, "unknown verification");
				return;
			}
			verification.put("state", "SUCCESS");
			persons.get(verification.get("person")).put("identified", "true");
			target = verification.get("successUrl");
		}
		else
		{
			SignProcess process = processes.get(path.substring(6));
			if (process == null)
			{
				error(exchange, 404, NOT_FOUND, "unknown sign process");
				return;
			}
			if (one(params, "cancel") != null)
			{
				process.state = "CANCELLED";
				target = process.cancelUrl;
			}
			else
			{
				sign(process);
				target = process.successUrl;
			}
		}
		StandInExchange.redirect(exchange, target);
	}

	private void sign(SignProcess process) throws Exception
	{
		if (!process.state.equals("REQUESTED"))
		{
			return;
		}
		for (byte[] hash : process.hashes)
		{
			process.signatures.add(HashSigner.sign(hash, signerKeys.getPrivate(), signerCertificate));
		}
		process.state = "OK_VERIFIED";
	}

	/**
	 * Whether the signature (X9.62 DER) over the DER OCTET STRING of the challenge is the seal's.
	 */
	private boolean authorized(byte[] signature) throws Exception
	{
		if (sealKey == null || challenge == null)
		{
			return false;
		}
		Signature verifier = Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(sealKey);
		verifier.update(new DEROctetString(challenge).getEncoded());
		try
		{
			return verifier.verify(signature);
		}
		catch (java.security.SignatureException e)
		{
			return false;
		}
	}

	private String token()
	{
		byte[] bytes = new byte[24];
		random.nextBytes(bytes);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		tokens.put(token, System.currentTimeMillis() + 600000L);
		return "<loginResponse><token>" + token + "</token><expiresIn>600</expiresIn></loginResponse>";
	}

	private Map<String, String> find(Map<String, List<String>> params)
	{
		String userName = one(params, "username");
		String signerId = one(params, "signerIdentityId");
		for (Map<String, String> person : persons.values())
		{
			if (person.get("userName").equals(userName) || person.get("signerIdentityId").equals(signerId))
			{
				return person;
			}
		}
		return null;
	}

	private static String person(Map<String, String> person)
	{
		StringBuilder xml = new StringBuilder("<person>");
		for (String field : new String[] {"userName", "signerIdentityId", "firstName", "lastName", "email"})
		{
			if (person.get(field) != null)
			{
				xml.append('<').append(field).append('>').append(escape(person.get(field))).append("</").append(field).append('>');
			}
		}
		return xml.append("</person>").toString();
	}

	private String verification(Map<String, String> verification)
	{
		Map<String, String> person = persons.get(verification.get("person"));
		return "<verificationResponse><id>" + verification.get("id") + "</id><state>" + verification.get("state")
				+ "</state><validUntil>" + Instant.now().plusSeconds(900) + "</validUntil><redirectUrl>" + base + "/verify/"
				+ verification.get("id") + "</redirectUrl><identityId>" + (person == null ? "" : person.get("userName"))
				+ "</identityId><signerIdentityId>" + (person == null ? "" : person.get("signerIdentityId"))
				+ "</signerIdentityId></verificationResponse>";
	}

	private String process(SignProcess process) throws IOException
	{
		StringBuilder xml = new StringBuilder("<signProcessResponse><id>").append(process.id).append("</id><url>").append(base)
				.append("/sign/").append(process.id).append("</url><validUntil>").append(process.validUntil.toInstant())
				.append("</validUntil><state>").append(process.state).append("</state><items>");
		for (int i = 0; i < process.hashes.size(); i++)
		{
			String status = process.state.equals("OK_VERIFIED") ? "OK_VERIFIED" : process.state;
			xml.append("<item><status>").append(status).append("</status>");
			if (i < process.signatures.size())
			{
				xml.append("<content>").append(Base64.getEncoder().encodeToString(process.signatures.get(i))).append("</content>");
			}
			xml.append("</item>");
		}
		xml.append("</items>");
		if (process.state.equals("OK_VERIFIED"))
		{
			xml.append("<signerCertificate><certificateId>1</certificateId><certificate>")
					.append(Base64.getEncoder().encodeToString(signerCertificate.getEncoded())).append("</certificate></signerCertificate>");
		}
		return xml.append("</signProcessResponse>").toString();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, List<String>> params(HttpExchange exchange) throws IOException
	{
		Map<String, List<String>> params = new LinkedHashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String text : new String[] {query, body})
		{
			if (text == null || text.isEmpty())
			{
				continue;
			}
			for (String pair : text.split("&"))
			{
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
			}
		}
		return params;
	}

	private static String one(Map<String, List<String>> params, String key)
	{
		List<String> values = params.get(key);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException
	{
		reply(exchange, status, "<error><code>" + code + "</code><message>" + escape(message) + "</message></error>");
	}

	private static void reply(HttpExchange exchange, int status, String xml) throws IOException
	{
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
