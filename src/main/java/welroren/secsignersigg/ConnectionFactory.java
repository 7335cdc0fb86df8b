package welroren.secsignersigg;

import java.net.http.HttpClient;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * <p>Makes the HTTP clients of the signer's requests to servers (e.g. time stamp servers): TLS
 * between the versions asked for, authenticated with the client key of a {@link CertKeyReader}
 * if one is set.
 */
public class ConnectionFactory
{
	private final RandomSource randomSource;

	private CertKeyReader certKeyReader;

	public ConnectionFactory(RandomSource randomSource)
	{
		this.randomSource = randomSource;
	}

	/**
	 * @param reader the client key TLS connections authenticate with, or null for none
	 */
	public void setCertKeyReader(CertKeyReader reader)
	{
		this.certKeyReader = reader;
	}

	/**
	 * @param tlsMinVersionMinor the lowest TLS version by its minor version number (3 = TLS 1.2, 4 = TLS 1.3)
	 * @param tlsMaxVersionMinor the highest
	 * @throws ConfigException if no TLS context can be made (e.g. the client key cannot be read)
	 */
	public HttpClient createClient(int tlsMinVersionMinor, int tlsMaxVersionMinor) throws ConfigException
	{
		List<String> protocols = new ArrayList<>();
		// A bound set in the client key's config replaces the caller's bound. Min and max are each
		// taken on their own, so a config may set just one of them.
		String min = null == certKeyReader ? null : certKeyReader.getConfig().getMinTlsVersion();
		String max = null == certKeyReader ? null : certKeyReader.getConfig().getMaxTlsVersion();
		// Only TLS 1.2 (minor 3) and TLS 1.3 (minor 4) can be enabled. Bounds outside 3..4 only
		// clip the range.
		for (int minor = 3; minor <= 4; minor++)
		{
			// The minor number is one above the name's last digit: minor 4 gives TLSv1.3.
			String name = "TLSv1." + (minor - 1);
			if (minor >= (null == min ? tlsMinVersionMinor : minorOf(min)) && minor <= (null == max ? tlsMaxVersionMinor : minorOf(max)))
			{
				protocols.add(name);
			}
		}
		// Empty when the lower bound is above the upper one (e.g. 4 and 3), or when the range
		// misses 3..4 entirely.
		if (protocols.isEmpty())
		{
			throw new ConfigException(2023, "No TLS version between 1." + (tlsMinVersionMinor - 1) + " and 1." + (tlsMaxVersionMinor - 1) + " is supported.");
		}
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is sent. The null trust managers leave
			// the platform's default trust store in use.
			context.init(null == certKeyReader ? null : certKeyReader.getKeyManagers(), null, randomSource.getRandom());
			SSLParameters parameters = context.getDefaultSSLParameters();
			parameters.setProtocols(protocols.toArray(new String[0]));
			return HttpClient.newBuilder().sslContext(context).sslParameters(parameters).connectTimeout(Duration.ofSeconds(30))
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		}
		catch (GeneralSecurityException e)
		{
			throw new ConfigException(2023, "Cannot make the TLS context: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the minor version number of a TLS version name, e.g. 3 for TLSv1.2
	 */
	private static int minorOf(String tlsVersion)
	{
		// Inverse of the loop's naming: TLSv1.3 gives 3 + 1 = 4. A name with no number after its
		// last dot throws NumberFormatException.
		return Integer.parseInt(tlsVersion.substring(tlsVersion.lastIndexOf('.') + 1)) + 1;
	}
}
