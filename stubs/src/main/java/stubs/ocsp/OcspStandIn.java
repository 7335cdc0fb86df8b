/*
 * Stand-in for a certificate authority's OCSP responder (RFC 6960 over HTTP), a foreign server that
 * cannot be had here: a small HTTP server on localhost with a CA made by BouncyCastle (software EC
 * keys). It issues certificates whose authority information access names its URL, keeps the
 * revocations it is told of, and answers OCSP requests (POST, application/ocsp-request) about its
 * certificates: good, revoked (time and reason) or, for another issuer, unknown; the responses
 * are signed by its responder certificate (extended key usage OCSPSigning, issued by the CA),
 * carry that certificate and echo the request's nonce.
 * Run alone: OcspStandIn <port> (prints its URL and its CA certificate, Base64 of the DER).
 */
package stubs.ocsp;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OcspStandIn
{
	private static final long DAY = 86400000L;

	private final KeyPair caKeys;
	private final X509Certificate caCertificate;
	private final KeyPair responderKeys;
	private final X509Certificate responderCertificate;
	private final AtomicLong serial = new AtomicLong(1000);
	private final Map<BigInteger, Object[]> revoked = new ConcurrentHashMap<>();
	private HttpServer server;
	private String url;

	public OcspStandIn() throws Exception
	{
		caKeys = keyPair();
		caCertificate = issue("CN=OCSP stand-in CA", caKeys.getPublic(), true, null);
		responderKeys = keyPair();
		responderCertificate = issue("CN=OCSP stand-in responder", responderKeys.getPublic(), false, KeyPurposeId.id_kp_OCSPSigning);
	}

	private static KeyPair keyPair() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	public static void main(String[] args) throws Exception
	{
		OcspStandIn standIn = new OcspStandIn();
		System.out.println("OCSP responder stand-in: " + standIn.start(Integer.parseInt(args[0])));
		System.out.println("CA certificate: " + java.util.Base64.getEncoder().encodeToString(standIn.caCertificate().getEncoded()));
	}

	/**
	 * Starts listening on a free port of localhost; returns the URL of the responder.
	 */
	public String start() throws IOException
	{
		return start(0);
	}

	/** The same on the port (0: a free one). */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/ocsp", this::handle);
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/ocsp";
		return url;
	}

	public void stop()
	{
		server.stop(0);
	}

	public X509Certificate caCertificate()
	{
		return caCertificate;
	}

	/**
	 * Issues an end entity certificate for the key, its authority information access naming this
	 * responder (once started).
	 */
	public X509Certificate issue(String subject, PublicKey key) throws Exception
	{
		return issue(subject, key, false, null);
	}

	private X509Certificate issue(String subject, PublicKey key, boolean ca, KeyPurposeId purpose) throws Exception
	{
		long now = System.currentTimeMillis();
		X500Name issuer = null == caCertificate ? new X500Name(subject) : new JcaX509CertificateHolder(caCertificate).getSubject();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serial.incrementAndGet()),
			new Date(now - DAY), new Date(now + 365 * DAY), new X500Name(subject), key);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(ca ? KeyUsage.keyCertSign | KeyUsage.digitalSignature : KeyUsage.digitalSignature));
		if (null != purpose)
		{
			builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
		}
		if (null != url)
		{
			builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
				new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, url))));
		}
		ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").build(caKeys.getPrivate());
		return new JcaX509CertificateConverter().getCertificate(builder.build(signer));
	}

	/**
	 * Revokes the certificate of the serial number since the time, for the CRL reason.
	 */
	public void revoke(BigInteger serialNumber, Date since, int reason)
	{
		revoked.put(serialNumber, new Object[] { since, reason });
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		byte[] answer;
		try
		{
			OCSPReq request = new OCSPReq(exchange.getRequestBody().readAllBytes());
			DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
			X509CertificateHolder ca = new JcaX509CertificateHolder(caCertificate);
			BasicOCSPRespBuilder builder = new JcaBasicOCSPRespBuilder(responderKeys.getPublic(), digests.get(CertificateID.HASH_SHA1));
			Date now = new Date();
			for (Req single : request.getRequestList())
			{
				CertificateID id = single.getCertID();
				boolean ours = id.matchesIssuer(ca, digests);
				Object[] revocation = revoked.get(id.getSerialNumber());
				CertificateStatus status = !ours ? new UnknownStatus()
					: null == revocation ? CertificateStatus.GOOD : new RevokedStatus((Date) revocation[0], (Integer) revocation[1]);
				builder.addResponse(id, status, now, new Date(now.getTime() + 3600000L));
			}
			Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (null != nonce)
			{
				builder.setResponseExtensions(new Extensions(nonce));
			}
			answer = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, builder.build(
				new JcaContentSignerBuilder("SHA256withECDSA").build(responderKeys.getPrivate()),
				new X509CertificateHolder[] { new JcaX509CertificateHolder(responderCertificate) }, now)).getEncoded();
		}
		catch (Exception e)
		{
			answer = new OCSPResp(new org.bouncycastle.asn1.ocsp.OCSPResponse(
				new org.bouncycastle.asn1.ocsp.OCSPResponseStatus(OCSPRespBuilder.MALFORMED_REQUEST), null)).getEncoded();
		}
		exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}
}
