package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * An X.509 certificate read from its DER bytes.
 */
public class X509Cert
{
    /** subjectAltName type dNSName */
    private static final int ALT_NAME_DNS = 2;

    private final X509Certificate certificate;

    public X509Cert(byte[] der) throws CertificateException
    {
        this(der, false);
    }

    /**
     * @param der    the certificate's DER bytes
     * @param strict true to reject bytes that are not the certificate's exact DER form (the
     *               parser also takes BER and trailing bytes)
     */
    public X509Cert(byte[] der, boolean strict) throws CertificateException
    {
        this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        if (strict && !Arrays.equals(der, certificate.getEncoded()))
        {
            throw new CertificateEncodingException("The certificate of " + certificate.getSubjectX500Principal() + " is not DER encoded.");
        }
    }

    public X509Cert(X509Certificate certificate)
    {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        return certificate.getEncoded();
    }

    public SubjectName getSubject()
    {
        return new SubjectName(certificate.getSubjectX500Principal());
    }

    /**
     * The host names the certificate is issued for: its DNS subject alternative names, or, when
     * it has none, the common name of its subject.
     */
    public String[] getSubjectNames()
    {
        List<String> names = new ArrayList<>();
        Collection<List<?>> altNames = null;
        try
        {
            altNames = certificate.getSubjectAlternativeNames();
        }
        catch (CertificateParsingException e)
        {
            Log.warning("Unreadable subject alternative names in the certificate of " + getSubject().getDisplayString() + ": " + e.getMessage());
        }
        if (altNames != null)
        {
            for (List<?> altName : altNames)
            {
                if (((Integer) altName.get(0)).intValue() == ALT_NAME_DNS)
                {
                    names.add((String) altName.get(1));
                }
            }
        }
        String commonName = getSubject().getAttribute("CN");
        if (names.isEmpty() && commonName != null)
        {
            names.add(commonName);
        }
        return names.toArray(new String[0]);
    }
}
