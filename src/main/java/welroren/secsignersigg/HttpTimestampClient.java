package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * <p>A client of a time stamp authority over HTTP (RFC 3161, section 3.4): it posts a time stamp
 * query with a nonce and checks that the answer is a token over the hash it sent. The requests of
 * a day are counted in the running program; past the day's limit no request is sent.
 */
public class HttpTimestampClient implements TimestampClient
{
	/** Requests sent per day, in this program. */
	private static final Map<LocalDate, Integer> SENT = new HashMap<>();

	/**
	 * Dotted OID text. It is parsed only when a request is built, so a malformed value fails on
	 * the first request rather than here.
	 */
	private final String policyOid;

	private final String url;

	private final ConnectionFactory connections;

	/**
	 * Both TLS bounds go only to the connection factory. They have no effect when connections is
	 * null.
	 */
	private final int tlsMinVersionMinor;

	private final int tlsMaxVersionMinor;

	private final RandomSource randomSource;

	private final int maxRequestsPerDay;

	private final String user;

	private final String password;

	private final SignOptions options;

	/** The read timeout (ms) of a client without options (the server's). */
	private static final long DEFAULT_READ_TIMEOUT = 30000L;

	/**
	 * @param policyOid          the policy the authority is asked to stamp under, or null for its default
	 * @param connections        makes the HTTP client; null for a plain one
	 * @param maxRequestsPerDay  the most requests a day, negative for no limit
	 * @param user               the user of HTTP basic authentication, or null
	 */
	public HttpTimestampClient(String policyOid, String url, ConnectionFactory connections, int tlsMinVersionMinor, int tlsMaxVersionMinor,
		RandomSource randomSource, int maxRequestsPerDay, String user, String password, SignOptions options)
	{
		this.policyOid = policyOid;
		this.url = url;
		this.connections = connections;
		this.tlsMinVersionMinor = tlsMinVersionMinor;
		this.tlsMaxVersionMinor = tlsMaxVersionMinor;
		this.randomSource = randomSource;
		this.maxRequestsPerDay = maxRequestsPerDay;
		this.user = user;
		this.password = password;
		this.options = options;
	}

	/**
	 * Chooses the digest OID from the imprint length alone. A length that matches no algorithm is
	 * refused before the request is counted or sent.
	 */
	private static ASN1ObjectIdentifier hashAlgorithm(int length) throws ConfigException
	{
		ASN1ObjectIdentifier oid = DigestAlgorithm.ofHashLength(length);
		if (oid == null)
		{
			throw new ConfigException(2016, "No hash algorithm has hashes of " + length + " bytes.");
		}
		return oid;
	}

	/**
	 * Counts the request against the day's limit.
	 */
	private void count() throws ConfigException
	{
		// SENT is static, so every client in the program shares one daily count, even clients with
		// different limits. The lock makes the read and the increment one step.
		synchronized (SENT)
		{
			int sent = SENT.getOrDefault(LocalDate.now(), 0);
			// A negative limit never blocks. A limit of 0 blocks every request. With a limit of 3,
			// the fourth request of a day is refused.
			if (maxRequestsPerDay >= 0 && sent >= maxRequestsPerDay)
			{
				throw new ConfigException(2016, "The limit of " + maxRequestsPerDay + " time stamp requests a day is reached.");
			}
			SENT.put(LocalDate.now(), sent + 1);
		}
	}

	@Override
	public TimestampToken requestTimestamp(byte[] data, byte[] hash) throws ConfigException
	{
		// A given hash is sent as it is. Only when it is null is data hashed with SHA-256, which
		// gives a 32-byte imprint.
		byte[] imprint = hash;
		if (null == imprint)
		{
			try
			{
				imprint = MessageDigest.getInstance("SHA-256").digest(data);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new ConfigException(2016, "SHA-256 is not available.", e);
			}
		}
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		// Asks the authority to include its certificate in the token.
		generator.setCertReq(true);
		if (null != policyOid)
		{
			generator.setReqPolicy(new ASN1ObjectIdentifier(policyOid));
		}
		// The nonce is 8 random bytes read as a non-negative number, so it ranges from 0 to
		// 2^64-1. validate checks it again in the answer.
		TimeStampRequest request = generator.generate(hashAlgorithm(imprint.length), imprint, new BigInteger(1, randomSource.nextBytes(8)));
		// Counted after the request is built and before it is sent. A request that then fails on
		// the network or at the server still uses up one of the day's requests.
		count();
		try
		{
			HttpClient client = null == connections ? HttpClient.newHttpClient() : connections.createClient(tlsMinVersionMinor, tlsMaxVersionMinor);
			// The timeout covers the wait for the response and is given in milliseconds. Without
			// options it is 30000 ms.
			HttpRequest.Builder post = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMillis(null == options ? DEFAULT_READ_TIMEOUT : options.getTimestampReadTimeout()))
				.header("Content-Type", "application/timestamp-query").POST(HttpRequest.BodyPublishers.ofByteArray(request.getEncoded()));
			if (null != user)
			{
				post.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
			}
			HttpResponse<byte[]> answer = client.send(post.build(), HttpResponse.BodyHandlers.ofByteArray());
			// Any status other than 200 is refused, including other 2xx codes.
			if (answer.statusCode() != 200)
			{
				throw new ConfigException(2016, "The time stamp server " + url + " answered with status " + answer.statusCode() + ".");
			}
			TimeStampResponse response = new TimeStampResponse(answer.body());
			// Throws TSPException when the answer does not belong to this request, for example a
			// wrong nonce or imprint. That exception ends up in the catch below.
			response.validate(request);
			// A refused request comes back without a token. The server's status text is passed on
			// in the message.
			if (null == response.getTimeStampToken())
			{
				throw new ConfigException(2016, "The time stamp server " + url + " refused: " + response.getStatusString());
			}
			return new TimestampToken(response.getTimeStampToken());
		}
		catch (IOException | TSPException e)
		{
			throw new ConfigException(2016, "No time stamp from " + url + ": " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag, which catching InterruptedException clears, so callers
			// can still see the interrupt.
			Thread.currentThread().interrupt();
			throw new ConfigException(2016, "The time stamp request to " + url + " was interrupted.", e);
		}
	}
}
