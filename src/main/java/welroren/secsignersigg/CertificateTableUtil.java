package welroren.secsignersigg;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Map;

/**
 * Fills tables of certificates keyed by name (e.g. the trusted certificates of a {@link TrustAnchors}).
 */
public final class CertificateTableUtil
{
    private CertificateTableUtil()
    {
    }

    /**
     * Adds the certificate under the alias, or under its subject name and serial number when the
     * alias is null. When a period is given, the certificate must be valid at its start and end.
     *
     * @param table     the table to add to
     * @param cert      the certificate
     * @param alias     the key, or null
     * @param validFrom the start of the period the certificate must be valid in, or null
     * @param validTo   the end of that period, or null
     */
    public static void addCertificate(Map<String, X509Cert> table, X509Cert cert, String alias, Date validFrom, Date validTo)
        throws CertificateExpiredException, CertificateNotYetValidException
    {
        // Both ends of the period are checked. A certificate's validity is a single interval, so a
        // certificate valid at both ends is valid throughout.
        if (validFrom != null)
        {
            cert.getCertificate().checkValidity(validFrom);
        }
        if (validTo != null)
        {
            cert.getCertificate().checkValidity(validTo);
        }
        // An example key is "CN=A,O=B#1f", where the serial number 31 is written in hexadecimal.
        // An entry already under the key is replaced.
        String key = alias != null ? alias
            : cert.getCertificate().getSubjectX500Principal().getName() + "#" + cert.getCertificate().getSerialNumber().toString(16);
        table.put(key, cert);
    }
}
