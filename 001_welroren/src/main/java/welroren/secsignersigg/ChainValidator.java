package welroren.secsignersigg;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathBuilder;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DEROctetString;

/**
 * Validates a certificate by building its path (PKIX, RFC 5280) over the known intermediate
 * certificates to one of the trust anchors.
 */
public class ChainValidator
{
    /** Result of {@link #validate}: the certificate is valid. */
    public static final int VALID = 1;

    /** Result of {@link #validate}: the certificate is not valid; the reasons are in the error list. */
    public static final int INVALID = 0;

    /** keyUsage bits digitalSignature (0) and nonRepudiation (1) */
    private static final int KU_DIGITAL_SIGNATURE = 0;
    private static final int KU_NON_REPUDIATION = 1;

    /** extendedKeyUsage id-kp-serverAuth and anyExtendedKeyUsage */
    private static final String EKU_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String EKU_ANY = "2.5.29.37.0";

    private final TrustAnchors trustAnchors;
    private final List<X509Certificate> intermediates = new ArrayList<>();

    /** Certificates a checked item brought along (see {@link #setTrustAnchors}). */
    private final List<X509Certificate> carried = new ArrayList<>();

    /** The path the last valid certificate was found on, the certificate first, its trust anchor last. */
    private final List<X509Certificate> lastPath = new ArrayList<>();

    public ChainValidator(TrustAnchors trustAnchors)
    {
        this.trustAnchors = trustAnchors;
    }

    /**
     * Adds certificates that a path may pass through; null adds none.
     */
    public void addIntermediateCertificates(X509Cert[] certificates)
    {
        if (certificates != null)
        {
            for (X509Cert cert : certificates)
            {
                intermediates.add(cert.getCertificate());
            }
        }
    }

    /**
     * Sets the certificates that the item checked next brought along (e.g. an OCSP response's):
     * a path may pass through them up to one of the trust anchors; they replace the ones set
     * before. Null sets none.
     */
    public void setTrustAnchors(Certificate[] certificates)
    {
        carried.clear();
        for (Certificate cert : null == certificates ? new Certificate[0] : certificates)
        {
            carried.add(cert.getCertificate());
        }
    }

    /**
     * The known certificates (trust anchors and intermediates) of the subject.
     *
     * @param keyId the subject key identifier they must have, or null for any
     * @throws IOException if the key identifier cannot be encoded
     */
    public Certificate[] findBySubject(SubjectName subject, byte[] keyId) throws IOException
    {
        List<X509Certificate> known = new ArrayList<>(intermediates);
        for (TrustAnchor anchor : trustAnchors.getAnchors())
        {
            known.add(anchor.getTrustedCert());
        }
        X509CertSelector selector = new X509CertSelector();
        selector.setSubject(new X500Principal(subject.getEncoded()));
        selector.setSubjectKeyIdentifier(null == keyId ? null : new DEROctetString(keyId).getEncoded());
        List<Certificate> found = new ArrayList<>();
        for (X509Certificate cert : known)
        {
            if (selector.match(cert))
            {
                found.add(new Certificate(cert));
            }
        }
        return found.toArray(new Certificate[0]);
    }

    /**
     * Validates a certificate at the date as {@link #validate(X509Cert, Date, List, List, boolean,
     * boolean, boolean, boolean)} does, without the CA check, over the certificates set by
     * {@link #setTrustAnchors} too; the reasons it is not valid go into the messages, and an
     * audit record (6037) into the audits.
     *
     * @param errorIds     receives the messages of the errors alone
     * @param caPath       receives the certificate's path ({@link Certificate}s), the certificate
     *                     first and its trust anchor last; null if it is not wanted
     * @param keyUsage     the certificate must allow signatures if it limits its key usage
     * @param acceptAnchor a certificate that is itself a trust anchor is valid
     */
    public int validate(BaseCertificate cert, Date date, List<String> messages, List errorIds, List caPath,
        List<AuditRecord> audits, boolean keyUsage, boolean acceptAnchor, boolean revocationStatus, boolean extendedKeyUsage)
    {
        X509Certificate target;
        try
        {
            target = new Certificate(cert.getEncoded()).getCertificate();
        }
        catch (GeneralSecurityException e)
        {
            messages.add("Unreadable certificate: " + e.getMessage());
            return INVALID;
        }
        for (TrustAnchor anchor : trustAnchors.getAnchors())
        {
            if (acceptAnchor && anchor.getTrustedCert().equals(target))
            {
                if (null != caPath)
                {
                    caPath.add(new Certificate(target));
                }
                return VALID;
            }
        }
        List<String> errors = new ArrayList<>();
        int added = intermediates.size();
        intermediates.addAll(carried);
        int result;
        try
        {
            result = validate(new X509Cert(target), date, errors, messages, keyUsage, false, revocationStatus, extendedKeyUsage);
        }
        finally
        {
            intermediates.subList(added, intermediates.size()).clear();
        }
        messages.addAll(errors);
        errorIds.addAll(errors);
        if (result == VALID && null != caPath)
        {
            lastPath.forEach(pathCert -> caPath.add(new Certificate(pathCert)));
        }
        if (result != VALID && null != audits)
        {
            audits.add(new AuditRecord(6037));
        }
        return result;
    }

    /**
     * Validates the certificate at the date. The path's validity periods, signatures, names and CA
     * basic constraints are always checked (RFC 5280 path validation).
     *
     * @param cert             the certificate
     * @param date             the date the certificate must be valid at
     * @param errors           receives why the certificate is not valid
     * @param warnings         receives remarks that do not make it invalid
     * @param keyUsage         the certificate must allow signatures (digitalSignature or nonRepudiation) if it limits its key usage
     * @param basicConstraints the certificate must not be a CA certificate
     * @param revocationStatus check revocation (the trust anchors' CRLs, else the JDK's OCSP/CRL download)
     * @param extendedKeyUsage the certificate must allow TLS server authentication if it limits its extended key usage
     * @return {@link #VALID} or {@link #INVALID}
     */
    public int validate(X509Cert cert, Date date, List<String> errors, List<String> warnings, boolean keyUsage,
        boolean basicConstraints, boolean revocationStatus, boolean extendedKeyUsage)
    {
        X509Certificate target = cert.getCertificate();
        int errorCount = errors.size();
        if (trustAnchors.getAnchors().isEmpty())
        {
            errors.add("No trust anchors configured.");
            return INVALID;
        }
        boolean[] usage = target.getKeyUsage();
        if (keyUsage && usage != null && !usage[KU_DIGITAL_SIGNATURE] && !usage[KU_NON_REPUDIATION])
        {
            errors.add("The key usage of " + target.getSubjectX500Principal() + " does not allow signatures.");
        }
        if (basicConstraints && target.getBasicConstraints() >= 0)
        {
            errors.add("The certificate of " + target.getSubjectX500Principal() + " is a CA certificate.");
        }
        if (extendedKeyUsage)
        {
            try
            {
                List<String> eku = target.getExtendedKeyUsage();
                if (eku != null && !eku.contains(EKU_SERVER_AUTH) && !eku.contains(EKU_ANY))
                {
                    errors.add("The extended key usage of " + target.getSubjectX500Principal() + " does not allow server authentication.");
                }
            }
            catch (GeneralSecurityException e)
            {
                errors.add("Unreadable extended key usage: " + e.getMessage());
            }
        }
        try
        {
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(target);
            PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors.getAnchors(), selector);
            List<Object> store = new ArrayList<>(intermediates);
            store.add(target);
            store.addAll(trustAnchors.getCrls());
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(store)));
            params.setDate(date);
            params.setRevocationEnabled(revocationStatus);
            if (!trustAnchors.getRequiredPolicies().isEmpty())
            {
                params.setInitialPolicies(trustAnchors.getRequiredPolicies());
                params.setExplicitPolicyRequired(true);
            }
            PKIXCertPathBuilderResult path = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
            lastPath.clear();
            path.getCertPath().getCertificates().forEach(pathCert -> lastPath.add((X509Certificate) pathCert));
            lastPath.add(path.getTrustAnchor().getTrustedCert());
        }
        catch (GeneralSecurityException e)
        {
            errors.add("The certificate path of " + target.getSubjectX500Principal() + " is not valid: " + e.getMessage());
        }
        if (!revocationStatus)
        {
            warnings.add("The revocation status of " + target.getSubjectX500Principal() + " was not checked.");
        }
        return errors.size() == errorCount ? VALID : INVALID;
    }
}
