/*
 * Stand-in for a time stamp authority (RFC 3161 over HTTP), a foreign server that cannot be had
 * here: a small HTTP server on localhost that answers time stamp queries (POST,
 * application/timestamp-query) with time stamp tokens made by BouncyCastle, signed with a
 * software EC key and a self-made TSA certificate (extended key usage timeStamping). The client
 * reaches it at the setting oversig.timestampserver.url.
 * Run alone: TsaStandIn <port> (prints its URL, the setting oversig.timestampserver.url).
 */
package stubs.tsa;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TsaStandIn
{
	private static final String POLICY = "1.2.3.4.1";

	private final KeyPair keys;
	private final X509CertificateHolder certificate;
	private final AtomicLong serial = new AtomicLong();
	private HttpServer server;

	public TsaStandIn() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=time stamp stand-in");
		certificate = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(System.currentTimeMillis() - 86400000L),
				new Date(System.currentTimeMillis() + 86400000L * 365), name, keys.getPublic())
				.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()));
	}

	/**
	 * The DER encoding of the certificate the tokens are signed with.
	 */
	public byte[] certificate() throws IOException
	{
		return certificate.getEncoded();
	}

	public static void main(String[] args) throws Exception
	{
		System.out.println("Time stamp authority stand-in: " + new TsaStandIn().start(Integer.parseInt(args[0])));
	}

	/**
	 * Starts listening on a free port of localhost; returns the URL to give the client.
	 */
	public String start() throws IOException
	{
		return start(0);
	}

	/** The same on the port (0: a free one). */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tsa", this::handle);
		server.start();
		return "http://localhost:" + server.getAddress().getPort() + "/tsa";
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * The method and Content-Type are not checked, so any request body is parsed, while RFC 3161
	 * over HTTP expects POST with application/timestamp-query.
	 */
	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
			TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().build()).build(
					new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate()), certificate),
					new JcaDigestCalculatorProviderBuilder().build().get(
							new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1)),
					new org.bouncycastle.asn1.ASN1ObjectIdentifier(POLICY));
			tokens.addCertificates(new org.bouncycastle.cert.jcajce.JcaCertStore(java.util.List.of(certificate)));
			TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
			// Serial numbers restart at 1 with each instance, while RFC 3161 requires them to be
			// unique across all tokens of one authority.
			byte[] answer = responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
			exchange.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(answer);
			}
		}
		catch (Exception e)
		{
			byte[] text = String.valueOf(e.getMessage()).getBytes();
			exchange.sendResponseHeaders(400, text.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(text);
			}
		}
	}
}
