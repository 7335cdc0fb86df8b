package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.Selector;

/**
 * <p>Checks a time stamp token (RFC 3161): that it stamps the data (or hash) it is said to, that
 * the time stamp authority's signature holds, that its time is not in the future, and that the
 * authority's certificate has a path to a CA the org trusts.
 */
public class TimeStampVerifier
{
	private final TimeStampToken token;
	private final SignedDataWrapper signedData;

	/**
	 * @param token the token read by the project's ASN.1 parser
	 * @throws ParseException if it is no time stamp token
	 */
	public TimeStampVerifier(ASNObject token) throws ParseException
	{
		// Every constructor reduces the token to its DER bytes and parses those once more.
		this(encode(token));
	}

	public TimeStampVerifier(TimestampToken token) throws ParseException
	{
		this(encode(token));
	}

	/**
	 * @param in the DER encoded token
	 */
	public TimeStampVerifier(InputStream in) throws ParseException, IOException
	{
		this(in.readAllBytes());
	}

	private TimeStampVerifier(byte[] encoded) throws ParseException
	{
		try
		{
			CMSSignedData signed = new CMSSignedData(encoded);
			// TimeStampToken throws TSPException if the signed data is no time stamp token. The
			// wrapper over the same data gives access to its certificates and OCSP responses.
			this.token = new TimeStampToken(signed);
			this.signedData = new SignedDataWrapper(signed);
		}
		catch (org.bouncycastle.cms.CMSException | TSPException | IOException | IllegalArgumentException e)
		{
			throw SignedDataWrapper.parseException("Not a time stamp token", e);
		}
	}

	private static byte[] encode(ASNObject token) throws ParseException
	{
		try
		{
			return token.getEncoded();
		}
		catch (IOException e)
		{
			throw SignedDataWrapper.parseException("Cannot encode the time stamp token", e);
		}
	}

	private static byte[] encode(TimestampToken token) throws ParseException
	{
		try
		{
			return token.getEncoded();
		}
		catch (IOException e)
		{
			throw SignedDataWrapper.parseException("Cannot encode the time stamp token", e);
		}
	}

	/** The token's serial number. */
	public long a()
	{
		// BigInteger.longValue keeps only the low 64 bits, so a longer serial number is cut.
		return token.getTimeStampInfo().getSerialNumber().longValue();
	}

	/** When the authority stamped the hash. */
	public Date c()
	{
		return token.getTimeStampInfo().getGenTime();
	}

	/**
	 * The time stamp authority's certificate, from the certificates the token carries; null if it
	 * carries none.
	 */
	@SuppressWarnings("unchecked")
	public X509Cert b()
	{
		// The signer ID selects the certificate that signed the token; the cast through
		// Selector<?> only adapts its generic type. If several certificates match, the first is
		// used.
		Collection<X509CertificateHolder> matches = token.getCertificates().getMatches((Selector<X509CertificateHolder>) (Selector<?>) token.getSID());
		try
		{
			return matches.isEmpty() ? null : new X509Cert(matches.iterator().next().getEncoded());
		}
		catch (IOException | java.security.cert.CertificateException e)
		{
			Log.warn("The certificate of the time stamp authority cannot be read: " + e.getMessage());
			return null;
		}
	}

	/** The OCSP responses the token carries (the revocation values of its signer). */
	public byte[][] n()
	{
		// Index 0 is the first signer.
		return signedData.getOcspResponses(0);
	}

	/**
	 * Checks the token.
	 *
	 * @param data         the data stamped, or null if the hash is given
	 * @param hash         the hash stamped, where the data is not given
	 * @param now          the time the token's time must not lie after (more than the tolerance)
	 * @param chainContext the org's trust
	 * @param messages     receives the results; null for none
	 * @param authorities  receives the name of the authority of a valid token; null for none
	 * @param certificates receives the CA certificates of the authority's path; null for none
	 * @param trustStatus  receives the trust status of the authority's certificate; null for none
	 * @param tolerance    seconds the token's time may lie after now
	 * @param qualified    whether the authority's certificate must be qualified
	 * @param ocspOnly     whether the status of the signer's certificate is taken from OCSP only
	 *                     (noted in the messages)
	 * @throws IOException if there is no trust to check against
	 */
	public boolean a(byte[] data, byte[] hash, Date now, ChainContext chainContext, List<String> messages, List<String> authorities,
		List<CertBase> certificates, List<String> trustStatus, int tolerance, boolean qualified, boolean ocspOnly)
		throws ParseException, IOException
	{
		// A null messages list is replaced by a throwaway one so that every step can add to it.
		// The checks stop at the first failure, and each failure adds one message.
		List<String> out = null == messages ? new ArrayList<>() : messages;
		if (null == chainContext)
		{
			throw new IOException("There is no trust to check the time stamp authority's certificate against.");
		}
		byte[] imprint = token.getTimeStampInfo().getMessageImprintDigest();
		byte[] expected = hash;
		// Data, when given, wins over the hash. It is hashed with the algorithm the token names,
		// so the comparison fits whatever algorithm the authority used.
		if (null != data)
		{
			Digest digest = new Digest(token.getTimeStampInfo().getMessageImprintAlgOID().getId());
			digest.update(data);
			expected = digest.getHash();
		}
		if (null == expected || !Arrays.equals(expected, imprint))
		{
			out.add(null == expected ? "There is nothing the time stamp could be compared with." : "The time stamp is not made over the data.");
			return false;
		}
		X509Cert authority = b();
		if (null == authority)
		{
			out.add("The time stamp does not carry the certificate of its authority.");
			return false;
		}
		try
		{
			// The signature is checked against the carried certificate before any trust is looked
			// at.
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(authority.getCertificate()));
		}
		catch (TSPException | org.bouncycastle.operator.OperatorCreationException e)
		{
			out.add("The signature of the time stamp authority does not hold: " + e.getMessage());
			return false;
		}
		// Example: with a tolerance of 60, a time up to 60 seconds after now passes. The long
		// multiplication keeps a large tolerance from overflowing int.
		if (c().getTime() > now.getTime() + tolerance * 1000L)
		{
			out.add("The time of the time stamp, " + c() + ", lies in the future.");
			return false;
		}
		// The carried certificates are candidates for the path, and the path is built for the time
		// of the stamp, not for now.
		List<X509Certificate> pool = new ArrayList<>();
		for (X509Cert carried : signedData.getCertificates(0))
		{
			pool.add(carried.getCertificate());
		}
		List<X509Certificate> path;
		try
		{
			path = ChainValidator.buildPath(authority.getCertificate(), chainContext, pool, c());
		}
		catch (ConfigException e)
		{
			out.add("The certificate of the time stamp authority is not trusted: " + e.getMessage());
			if (null != trustStatus)
			{
				trustStatus.add("not trusted");
			}
			return false;
		}
		// Qualification is checked only after a path is found, and a failure here adds no trust
		// status.
		if (qualified && !authority.isQualified())
		{
			out.add("The certificate of the time stamp authority is not qualified.");
			return false;
		}
		if (null != trustStatus)
		{
			trustStatus.add("trusted");
		}
		if (null != certificates)
		{
			// The first element of the path is skipped; the rest go to certificates.
			for (X509Certificate ca : path.subList(1, path.size()))
			{
				certificates.add(new X509Cert(ca));
			}
		}
		if (null != authorities)
		{
			authorities.add(authority.getSubject().getDisplayString());
		}
		out.add("The time stamp of " + c() + " by " + authority.getSubject().getDisplayString() + " is valid"
			+ (ocspOnly ? " (its signer's certificate is checked by OCSP only)." : "."));
		return true;
	}
}
