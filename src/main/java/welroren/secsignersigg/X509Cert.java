package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.qualified.QCStatement;

/**
 * An X.509 certificate read from its DER bytes.
 */
public class X509Cert extends CertBase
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
        // The cast holds because the factory is of type X.509.
        this.certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        // Re-encoding and comparing the bytes catches BER, non-canonical DER and trailing data.
        // When it fails, the constructor throws, so no object is made.
        if (strict && !Arrays.equals(der, certificate.getEncoded()))
        {
            throw new CertificateEncodingException("The certificate of " + certificate.getSubjectX500Principal() + " is not DER encoded.");
        }
    }

    /**
     * The given certificate is wrapped without any encoding check.
     */
    public X509Cert(X509Certificate certificate)
    {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate()
    {
        return certificate;
    }

    @Override
    public byte[] getEncoded()
    {
        try
        {
            return certificate.getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            // A failed encoding is rethrown unchecked, since this getEncoded declares no checked
            // exceptions.
            throw new IllegalStateException("Cannot encode the certificate of " + certificate.getSubjectX500Principal(), e);
        }
    }

    @Override
    public SubjectName getIssuer()
    {
        return new SubjectName(certificate.getIssuerX500Principal());
    }

    @Override
    public BigInteger getSerialNumber()
    {
        return certificate.getSerialNumber();
    }

    public Date getValidNotAfter()
    {
        return certificate.getNotAfter();
    }

    @Override
    public boolean isQualified()
    {
        return hasQcStatement(QC_COMPLIANCE);
    }

    /**
     * Whether the private key is in a qualified signature creation device (QC statement QcSSCD,
     * ETSI EN 319 412-5).
     */
    public boolean isKeyInQualifiedDevice()
    {
        return hasQcStatement(QC_SSCD);
    }

    /**
     * Whether the certificate is a test certificate of the Medisign CA: its issuer names
     * Medisign and a test CA.
     */
    public boolean isMedisignTestCertificate()
    {
        // The issuer name is lower-cased so the match ignores case. The two words may appear in
        // any attribute of the issuer.
        String issuer = certificate.getIssuerX500Principal().getName().toLowerCase();
        return issuer.contains("medisign") && issuer.contains("test");
    }

    /**
     * Whether the subject's country (attribute C) is the given one, e.g. "CH".
     */
    public boolean isFromCountry(String country)
    {
        // The comparison is called on the argument, so a null country throws, while a subject
        // without C gives false.
        return country.equalsIgnoreCase(getSubject().getAttribute("C"));
    }

    /** QC statements esi4-qcStatement-1 (compliance) and esi4-qcStatement-4 (QcSSCD) */
    private static final String QC_COMPLIANCE = "0.4.0.1862.1.1";
    private static final String QC_SSCD = "0.4.0.1862.1.4";

    private boolean hasQcStatement(String oid)
    {
        // getExtensionValue returns the extension wrapped in an OCTET STRING, so it is unwrapped
        // before the sequence is read.
        byte[] extension = certificate.getExtensionValue(org.bouncycastle.asn1.x509.Extension.qCStatements.getId());
        // A certificate without the qcStatements extension has no QC statement.
        if (extension == null)
        {
            return false;
        }
        ASN1Sequence statements = ASN1Sequence.getInstance(ASN1OctetString.getInstance(extension).getOctets());
        for (int i = 0; i < statements.size(); i++)
        {
            // The dotted OID strings are compared. A malformed statement makes getInstance throw,
            // and that is not caught here.
            if (oid.equals(QCStatement.getInstance(statements.getObjectAt(i)).getStatementId().getId()))
            {
                return true;
            }
        }
        return false;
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
            // Unreadable alternative names are logged and treated as absent, so the common name is
            // used instead.
            Log.warning("Unreadable subject alternative names in the certificate of " + getSubject().getDisplayString() + ": " + e.getMessage());
        }
        if (altNames != null)
        {
            for (List<?> altName : altNames)
            {
                // Entry 0 is the GeneralName type and entry 1 its value, which is a String for
                // dNSName.
                if (((Integer) altName.get(0)).intValue() == ALT_NAME_DNS)
                {
                    names.add((String) altName.get(1));
                }
            }
        }
        String commonName = getSubject().getAttribute("CN");
        // The common name is only a fallback and is ignored as soon as any DNS name exists. With
        // neither, the result is an empty array.
        if (names.isEmpty() && commonName != null)
        {
            names.add(commonName);
        }
        return names.toArray(new String[0]);
    }
}
