package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Collects, for the verification reports, how the signers' certificates were checked for
 * revocation: the OCSP response or the CRL of each certificate.
 */
public class ReportCollector
{
	/**
	 * Kept index-aligned with results: entry i of one list belongs to entry i of the other.
	 */
	private final List<byte[]> certificates = new ArrayList<>();
	private final List<Object> results = new ArrayList<>();

	/**
	 * Adds the OCSP response a certificate was checked with.
	 *
	 * @throws ParseException if it is no OCSP response
	 */
	public void a(byte[] certificate, byte[] ocspResponse) throws ParseException
	{
		certificates.add(certificate);
		results.add(new OcspResponse(ocspResponse));
	}

	/**
	 * Adds what the CRL a certificate was checked with said.
	 */
	public void a(byte[] certificate, CrlEntry crl)
	{
		certificates.add(certificate);
		results.add(crl);
	}

	/**
	 * The OCSP response ({@link OcspResponse}) or CRL entry ({@link CrlEntry}) of the certificate,
	 * or null.
	 */
	Object find(byte[] certificate)
	{
		// Compares array contents, not identity, so a copy of an added certificate still matches.
		// For a certificate added twice, the first result wins. Returns null for one never added.
		for (int i = 0; i < certificates.size(); i++)
		{
			if (Arrays.equals(certificates.get(i), certificate))
			{
				return results.get(i);
			}
		}
		return null;
	}
}
