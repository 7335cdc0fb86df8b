/*
 * Stand-in for the PKI server's sealing service, a foreign server that cannot be had here: a small
 * HTTP server on localhost serving what SecPkiSealClient calls. Its OAuth 2 / OpenID endpoints
 * (RFC 6749 authorization code grant with PKCE, RFC 7636, S256): /OpenID_Authorize stands for the
 * login page the user's browser is sent to; the user's decision is the stand-in's own call
 * (decide), and it answers by redirecting the browser to the client's redirect URI with a code
 * (or an access_denied error); /OpenID_Token exchanges the code for a bearer token when the code
 * verifier fits the challenge. /rest/signatureportal/v1/SPSignature/Seal takes a multipart form
 * (seal configuration name, signature type cades-detached, response type zip, supplied SHA-256
 * hashes as file parts) from a bearer of a token and answers a ZIP archive with one detached CMS
 * signature per document ("<file name>.pkcs7"), made over the supplied hash with a software EC
 * seal key and carrying the seal's certificate and that of its CA.
 * Run alone: SealServerStandIn <port> <client id> <seal configuration name> (prints its base URL;
 * the user approves).
 */
package stubs.sealserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.remotesig.HashSigner;
import stubs.remotesig.StandInExchange;

public class SealServerStandIn
{
	private final String clientId;
	private final String sealConfigName;
	private final KeyPair sealKeys;
	private final X509Certificate sealCertificate;
	private final X509Certificate caCertificate;
	private final SecureRandom random = new SecureRandom();
	/** code: {redirect URI, code challenge} */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();
	private volatile boolean approve = true;
	private HttpServer server;

	/**
	 * @param clientId       the OAuth client it knows
	 * @param sealConfigName the seal configuration it seals with
	 */
	public SealServerStandIn(String clientId, String sealConfigName) throws Exception
	{
		this.clientId = clientId;
		this.sealConfigName = sealConfigName;
		KeyPair caKeys = keyPair();
		caCertificate = certificate("CN=Seal stand-in CA", caKeys, "CN=Seal stand-in CA", caKeys, true);
		sealKeys = keyPair();
		sealCertificate = certificate("CN=Seal stand-in, O=Example", sealKeys, "CN=Seal stand-in CA", caKeys, false);
	}

	private static KeyPair keyPair() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(String subject, KeyPair keys, String issuer, KeyPair issuerKeys, boolean ca) throws Exception
	{
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(now),
			new Date(now - 86400000L), new Date(now + 86400000L * 365), new X500Name(subject), keys.getPublic())
			.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca))
			.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKeys.getPrivate())));
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("Seal server stand-in: " + new SealServerStandIn(args[1], args[2]).start(Integer.parseInt(args[0])));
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
		server.createContext("/OpenID_Authorize", this::authorize);
		server.createContext("/OpenID_Token", this::token);
		server.createContext("/rest/signatureportal/v1/SPSignature/Seal", this::seal);
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * The user's decision at the login page from now on: approve or decline.
	 */
	public void decide(boolean approve)
	{
		this.approve = approve;
	}

	public X509Certificate sealCertificate()
	{
		return sealCertificate;
	}

	private void authorize(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String redirect = query.get("redirect_uri");
		if (!clientId.equals(query.get("client_id")) || null == redirect || !"code".equals(query.get("response_type"))
			|| !"S256".equals(query.get("code_challenge_method")) || null == query.get("code_challenge"))
		{
			answer(exchange, 400, "text/plain", "invalid authorization request".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String result;
		if (approve)
		{
			String code = Long.toHexString(random.nextLong());
			// Codes here stay valid until they are used, whereas RFC 6749 has a code expire
			// shortly after it is issued.
			codes.put(code, new String[] { redirect, query.get("code_challenge") });
			result = "code=" + code;
		}
		else
		{
			result = "error=access_denied";
		}
		String state = query.get("state");
		StandInExchange.redirect(exchange, redirect, result + (null == state ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
	}

	private void token(HttpExchange exchange) throws IOException
	{
		Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] issued = null == body.get("code") ? null : codes.remove(body.get("code"));
		String verifier = body.get("code_verifier");
		boolean valid = null != issued && "authorization_code".equals(body.get("grant_type")) && clientId.equals(body.get("client_id"))
			&& issued[0].equals(body.get("redirect_uri")) && null != verifier && issued[1].equals(Base64.getUrlEncoder().withoutPadding()
				.encodeToString(sha256(verifier.getBytes(StandardCharsets.US_ASCII))));
		if (!valid)
		{
			answer(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
		// Tokens here stay valid until the server stops, though the answer gives 3600 seconds. An
		// OAuth 2 server refuses a token once its expires_in has passed.
		tokens.put(token, Boolean.TRUE);
		answer(exchange, 200, "application/json",
			("{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}").getBytes(StandardCharsets.UTF_8));
	}

	private void seal(HttpExchange exchange) throws IOException
	{
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (null == authorization || !authorization.startsWith("Bearer ") || !tokens.containsKey(authorization.substring(7)))
		{
			answer(exchange, 401, "text/plain", "no valid bearer token".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try
		{
			MimeMultipart form = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody().readAllBytes(),
				exchange.getRequestHeaders().getFirst("Content-Type")));
			Map<String, String> fields = new HashMap<>();
			Map<String, byte[]> hashes = new LinkedHashMap<>();
			for (int i = 0; i < form.getCount(); i++)
			{
				BodyPart part = form.getBodyPart(i);
				ContentDisposition disposition = new ContentDisposition(part.getHeader("Content-Disposition")[0]);
				byte[] data = part.getInputStream().readAllBytes();
				if (null != disposition.getParameter("filename"))
				{
					hashes.putIfAbsent(disposition.getParameter("filename"), data);
				}
				else
				{
					fields.put(disposition.getParameter("name"), new String(data, StandardCharsets.UTF_8));
				}
			}
			if (!sealConfigName.equals(fields.get("sealconfigname")) || !"cades-detached".equals(fields.get("signaturetype"))
				|| !"zip".equals(fields.get("responsetype")) || !"SHA-256".equals(fields.get("supplieddochashesalg")) || hashes.isEmpty())
			{
				answer(exchange, 400, "text/plain", ("unsupported seal request " + fields).getBytes(StandardCharsets.UTF_8));
				return;
			}
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip))
			{
				for (Map.Entry<String, byte[]> hash : hashes.entrySet())
				{
					if (hash.getValue().length != 32)
					{
						answer(exchange, 400, "text/plain", ("not a SHA-256 hash: " + hash.getKey()).getBytes(StandardCharsets.UTF_8));
						return;
					}
					out.putNextEntry(new ZipEntry(hash.getKey() + ".pkcs7"));
					out.write(sign(hash.getValue()));
					out.closeEntry();
				}
			}
			exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"sealed.zip\"");
			answer(exchange, 200, "application/zip", zip.toByteArray());
		}
		catch (Exception e)
		{
			answer(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private byte[] sign(byte[] hash) throws Exception
	{
		return HashSigner.sign(hash, sealKeys.getPrivate(), new JcaX509CertificateHolder(sealCertificate), new JcaX509CertificateHolder(caCertificate));
	}

	private static byte[] sha256(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(data);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String text)
	{
		Map<String, String> values = new HashMap<>();
		for (String pair : null == text ? new String[0] : text.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
