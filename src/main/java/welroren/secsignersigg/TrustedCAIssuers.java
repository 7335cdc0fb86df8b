package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>The trusted CA certificates (DER) by the name of the trusted CA that issues with them.
 */
public class TrustedCAIssuers
{
	/**
	 * Insertion order is kept, so certificates come out CA by CA in the order they were added.
	 */
	private final Map<String, List<byte[]>> certificates = new LinkedHashMap<>();

	/** Adds a certificate of the CA. */
	public void addCertificate(String issuer, byte[] certificate)
	{
		// The array is stored as given, without a copy.
		certificates.computeIfAbsent(issuer, i -> new ArrayList<>()).add(certificate);
	}

	/** How many CAs have certificates here. */
	public int getIssuerCount()
	{
		return certificates.size();
	}

	/** All certificates, CA by CA. */
	public List<byte[]> getCertificates()
	{
		// Builds a new list on each call, but the byte arrays in it are the stored ones.
		List<byte[]> all = new ArrayList<>();
		certificates.values().forEach(all::addAll);
		return all;
	}
}
