package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * A recipient's certificate, read from its DER bytes.
 */
public class CertificateInfo {

    private final X509Certificate certificate;

    /**
     * @throws ConfigException if the bytes are not a certificate
     */
    public CertificateInfo(byte[] der) throws ConfigException {
        try {
            // A null array fails in the ByteArrayInputStream constructor; the RuntimeException
            // branch turns that, and any non-X.509 result of the cast, into a ConfigException.
            this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException | RuntimeException e) {
            throw new ConfigException("Cannot read the recipient certificate: " + e.getMessage(), e);
        }
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
