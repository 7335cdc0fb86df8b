package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CRLReason;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.interfaces.ECPublicKey;
import java.sql.Connection;
import java.sql.SQLException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.isismtt.x509.AdmissionSyntax;
import org.bouncycastle.asn1.isismtt.x509.Admissions;
import org.bouncycastle.asn1.isismtt.x509.ProfessionInfo;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509AttributeCertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import welroren.common.GeneralOptions;
import welroren.secpki.bo.OrgCACheckConf;
import welroren.secpki.bo.TrustedCA;
import welroren.secpki.bo.TrustedCACerts;
import welroren.secpki.bo.TrustedCAURL;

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

    /** Revocation check types (OrgCACheckConf's checkType): none, OCSP, CRL, OCSP and else CRL (the default). */
    public static final int CHECK_NONE = 0;
    public static final int CHECK_OCSP = 1;
    public static final int CHECK_CRL = 2;
    public static final int CHECK_OCSP_CRL = 3;

    /** The signature contexts of root certificates learnt in this validator's use. */
    private final Map<CertBase, Integer> rootContexts = new HashMap<>();

    /** OCSP responses fetched online, by issuer and serial number, with the time they were fetched. */
    private final Map<String, Object[]> ocspCache = new HashMap<>();

    /**
     * The org's trust: the certificates, signature contexts, revocation check types and URLs of
     * the trusted CAs the org has access to.
     */
    public ChainContext getChainContext(Long orgId, Connection connection) throws SQLException
    {
        ChainContext context = new ChainContext(orgId);
        for (TrustedCA ca : DaoFactory.getDao(TrustedCADao.class).findTrustedCAs(true, orgId, connection))
        {
            TrustedCACerts certs = new TrustedCACerts();
            certs.setTrustedCAId(ca.getId());
            for (TrustedCACerts cert : DaoFactory.getDao(TrustedCACertsDao.class).find(certs, connection))
            {
                try
                {
                    context.addCertificate(ca, new X509Cert(cert.getCertificate()));
                }
                catch (GeneralSecurityException e)
                {
                    Log.warn("A certificate of the trusted CA " + ca.getName() + " cannot be read: " + e.getMessage());
                }
            }
            OrgCACheckConf conf = new OrgCACheckConf();
            conf.setOrgId(orgId);
            conf.setTrustedCAId(ca.getId());
            for (OrgCACheckConf found : DaoFactory.getDao(OrgCACheckConfDao.class).find(conf, connection))
            {
                context.setCheckType(ca.getId(), found.getCheckType());
            }
            TrustedCAURL urls = new TrustedCAURL();
            urls.setTrustedCAId(ca.getId());
            for (TrustedCAURL url : DaoFactory.getDao(TrustedCAURLDao.class).find(urls, connection))
            {
                context.addUrl(ca.getId(), url.getUrl());
            }
        }
        return context;
    }

    /**
     * The signature context learnt for a root certificate, or null.
     */
    public Integer getSignatureContext(CertBase root)
    {
        return rootContexts.get(root);
    }

    public void setSignatureContext(CertBase root, int context)
    {
        rootContexts.put(root, context);
    }

    /**
     * Validates a signer's certificate (see {@link #validate(ValidationContext, boolean, Integer,
     * X509Cert[], Long, Connection)}) at the context's date, over the org's trusted CAs.
     *
     * @param archiveDate the date the signature is proven to have existed at; the certificate must
     *                    have been valid then, where it is earlier than the context's date
     * @param ocspOnly    the revocation status is taken from OCSP only (qualified certificates)
     */
    public void validateSigner(ValidationContext context, Date archiveDate, ChainContext chainContext, boolean ocspOnly,
        Integer checkType, Long orgId, Connection connection) throws ConfigException
    {
        if (null != archiveDate && archiveDate.before(context.getDate()))
        {
            context.a(archiveDate);
        }
        check(context, null == chainContext ? chainContext(orgId, connection) : chainContext, ocspOnly, checkType, null);
    }

    /**
     * Validates the context's certificate: its path to one of the org's trusted CAs at the
     * context's date (over the certificates the context and extraCertificates bring), its key
     * usage, name and key type as the context asks, and the revocation status of each certificate
     * of the path (OCSP or CRL as the org checks the CA; the responses and CRLs at hand first).
     *
     * @param checkSigners whether the certificates of the path are checked for revocation too (else
     *                     only the certificate itself)
     * @param checkType    how the revocation status is checked, or null for the org's setting of the CA
     * @throws ConfigException if the certificate is not valid: its code tells why (e.g. 308 revoked
     *                         according to OCSP, 317 according to a CRL, 303 no path to a trusted CA)
     */
    public void validate(ValidationContext context, boolean checkSigners, Integer checkType, X509Cert[] extraCertificates, Long orgId,
        Connection connection) throws ConfigException
    {
        check(context, chainContext(orgId, connection), false, checkType, extraCertificates, checkSigners);
    }

    private ChainContext chainContext(Long orgId, Connection connection) throws ConfigException
    {
        try
        {
            return getChainContext(orgId, connection);
        }
        catch (SQLException e)
        {
            throw new ConfigException(302, "The trusted CAs of org " + orgId + " cannot be read: " + e.getMessage(), e);
        }
    }

    private void check(ValidationContext context, ChainContext chainContext, boolean ocspOnly, Integer checkType, X509Cert[] extra)
        throws ConfigException
    {
        check(context, chainContext, ocspOnly, checkType, extra, true);
    }

    private void check(ValidationContext context, ChainContext chainContext, boolean ocspOnly, Integer checkType, X509Cert[] extra,
        boolean wholePath) throws ConfigException
    {
        try
        {
            List<X509Certificate> pool = new ArrayList<>();
            for (X509Cert cert : context.getCarriedCertificates())
            {
                pool.add(cert.getCertificate());
            }
            for (X509Cert cert : null == extra ? new X509Cert[0] : extra)
            {
                pool.add(cert.getCertificate());
            }
            Date date = context.getDate();
            CertBase checked = context.getCertificate();
            List<CertBase> path = new ArrayList<>();
            X509Certificate first;
            if (checked instanceof AttrCert)
            {
                first = attributeCertificateIssuer((AttrCert) checked, chainContext, pool, date);
                path.add(checked);
            }
            else
            {
                first = ((X509Cert) checked).getCertificate();
                checkContent((X509Cert) checked, context);
            }
            List<X509Certificate> certificates = buildPath(first, chainContext, pool, date);
            for (X509Certificate cert : certificates)
            {
                path.add(new X509Cert(cert));
            }
            context.a(path.toArray(new CertBase[0]));
            X509Certificate anchor = certificates.get(certificates.size() - 1);
            TrustedCA ca = chainContext.findCa(anchor);
            Integer type = null != checkType ? checkType : chainContext.getCheckType(ca);
            int used = null == type ? CHECK_OCSP_CRL : type.intValue();
            if (ocspOnly && used != CHECK_NONE)
            {
                used = CHECK_OCSP;
            }
            context.setCheckType(used);
            int last = wholePath ? path.size() - 1 : 1;
            for (int i = 0; i < last && i < path.size() - 1; i++)
            {
                X509Certificate issuer = ((X509Cert) path.get(i + 1)).getCertificate();
                checkRevocation(context, chainContext, ca, path.get(i), issuer, used, i == 0);
            }
            if (path.size() == 1 && used != CHECK_NONE)
            {
                context.addMessage("The certificate of " + describe(checked) + " is itself a trusted certificate.");
            }
        }
        catch (ConfigException e)
        {
            context.setErrorMessage(e.getMessage());
            throw e;
        }
    }

    private static String describe(CertBase cert)
    {
        return (cert instanceof X509Cert ? ((X509Cert) cert).getSubject().getDisplayString() + ", " : "") + "SN=" + cert.getSerialNumber()
            + ", issuer=" + cert.getIssuer().getDisplayString();
    }

    /**
     * Checks what the context asks of the certificate itself: non-repudiation, no pseudonym, no EC
     * key, the admission's profession.
     */
    private static void checkContent(X509Cert cert, ValidationContext context) throws ConfigException
    {
        X509Certificate x = cert.getCertificate();
        boolean[] usage = x.getKeyUsage();
        if (context.isRequireNonRepudiation() && (null == usage || !usage[KU_NON_REPUDIATION]))
        {
            throw new ConfigException(304, "The key usage of the certificate of " + describe(cert) + " does not allow non-repudiation.");
        }
        if (!context.isAllowPseudonym() && null != cert.getSubject().getAttribute(BCStyle.PSEUDONYM.getId()))
        {
            throw new ConfigException(322, "The certificate of " + describe(cert) + " is the certificate of a pseudonym.");
        }
        if (!context.isAllowEc() && x.getPublicKey() instanceof ECPublicKey)
        {
            throw new ConfigException(304, "The certificate of " + describe(cert) + " holds an EC key, which is not accepted.");
        }
        String profession = context.getAdmissionProfessionOid();
        if (null != profession && !hasProfession(x, profession))
        {
            throw new ConfigException(304, "The certificate of " + describe(cert) + " has no admission of the profession " + profession + ".");
        }
        context.addMessage("The certificate of " + describe(cert) + " was issued for its use.");
    }

    private static boolean hasProfession(X509Certificate cert, String professionOid)
    {
        byte[] extension = cert.getExtensionValue(ISISMTTObjectIdentifiers.id_isismtt_at_admission.getId());
        if (null == extension)
        {
            return false;
        }
        AdmissionSyntax syntax = AdmissionSyntax.getInstance(ASN1OctetString.getInstance(extension).getOctets());
        for (Admissions admissions : syntax.getContentsOfAdmissions())
        {
            for (ProfessionInfo info : admissions.getProfessionInfos())
            {
                for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : null == info.getProfessionOIDs()
                    ? new org.bouncycastle.asn1.ASN1ObjectIdentifier[0] : info.getProfessionOIDs())
                {
                    if (professionOid.equals(oid.getId()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The issuer of an attribute certificate that made its signature, after the attribute
     * certificate's validity at the date is checked.
     */
    private static X509Certificate attributeCertificateIssuer(AttrCert cert, ChainContext chainContext, List<X509Certificate> pool, Date date)
        throws ConfigException
    {
        X509AttributeCertificateHolder holder;
        try
        {
            holder = new X509AttributeCertificateHolder(cert.getEncoded());
        }
        catch (IOException e)
        {
            throw new ConfigException(301, "Unreadable attribute certificate: " + e.getMessage(), e);
        }
        if (!holder.isValidOn(date))
        {
            throw new ConfigException(305, "The attribute certificate " + describe(cert) + " is not valid at " + date + ".");
        }
        List<X509Certificate> candidates = new ArrayList<>(pool);
        for (X509Cert trusted : chainContext.getTrustedCertificates())
        {
            candidates.add(trusted.getCertificate());
        }
        for (X509Certificate candidate : candidates)
        {
            if (new SubjectName(candidate.getSubjectX500Principal()).getDistinguishedName().equalsIgnoreCase(cert.getIssuer().getDistinguishedName()))
            {
                try
                {
                    if (holder.isSignatureValid(new JcaContentVerifierProviderBuilder().build(candidate.getPublicKey())))
                    {
                        return candidate;
                    }
                }
                catch (Exception e)
                {
                    Log.debug("The attribute certificate " + describe(cert) + " was not signed by " + candidate.getSubjectX500Principal());
                }
            }
        }
        throw new ConfigException(303, "The issuer of the attribute certificate " + describe(cert) + " is not known.");
    }

    /**
     * The path of the certificate to one of the org's trusted CAs at the date: the certificate
     * first, the trust anchor last.
     */
    static List<X509Certificate> buildPath(X509Certificate target, ChainContext chainContext, List<X509Certificate> pool, Date date)
        throws ConfigException
    {
        Set<TrustAnchor> anchors = new java.util.HashSet<>();
        for (X509Cert trusted : chainContext.getTrustedCertificates())
        {
            if (trusted.getCertificate().equals(target))
            {
                return new ArrayList<>(List.of(target));
            }
            anchors.add(new TrustAnchor(trusted.getCertificate(), null));
        }
        if (anchors.isEmpty())
        {
            throw new ConfigException(303, "The org " + chainContext.getOrgId() + " trusts no CA.");
        }
        try
        {
            X509CertSelector selector = new X509CertSelector();
            selector.setCertificate(target);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, selector);
            List<Object> store = new ArrayList<>(pool);
            store.add(target);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(store)));
            params.setDate(date);
            params.setRevocationEnabled(false);
            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params);
            CertPath path = result.getCertPath();
            List<X509Certificate> certificates = new ArrayList<>();
            for (java.security.cert.Certificate cert : path.getCertificates())
            {
                certificates.add((X509Certificate) cert);
            }
            certificates.add(result.getTrustAnchor().getTrustedCert());
            return certificates;
        }
        catch (GeneralSecurityException e)
        {
            throw new ConfigException(303, "The certificate of " + target.getSubjectX500Principal() + " has no valid path to a CA the org trusts at "
                + date + ": " + e.getMessage(), e);
        }
    }

    /**
     * Checks the revocation status of a certificate of the path: by OCSP (a response at hand, a
     * fetched one reused, else asked online) and, where the check type allows, else by CRL.
     *
     * @param own whether it is the context's certificate (whose revocation is kept in the context)
     */
    private void checkRevocation(ValidationContext context, ChainContext chainContext, TrustedCA ca, CertBase cert, X509Certificate issuer,
        int checkType, boolean own) throws ConfigException
    {
        if (checkType == CHECK_NONE)
        {
            context.addWarning("The revocation status of " + describe(cert) + " was not checked.");
            return;
        }
        ConfigException ocspFailure = null;
        if (checkType != CHECK_CRL && cert instanceof X509Cert)
        {
            try
            {
                checkOcsp(context, chainContext, (X509Cert) cert, issuer, own);
                return;
            }
            catch (ConfigException e)
            {
                if (e.getCode() == 308 || checkType == CHECK_OCSP)
                {
                    throw e;
                }
                ocspFailure = e;
                context.addMessage("OCSP check of " + describe(cert) + " not possible (" + e.getMessage() + "); the CRL is checked.");
            }
        }
        try
        {
            checkCrl(context, chainContext, ca, cert, issuer, own);
        }
        catch (ConfigException e)
        {
            if (null != ocspFailure && e.getCode() != 317)
            {
                throw new ConfigException(e.getCode(), e.getMessage() + " (OCSP: " + ocspFailure.getMessage() + ")", e);
            }
            throw e;
        }
    }

    private void checkOcsp(ValidationContext context, ChainContext chainContext, X509Cert cert, X509Certificate issuer, boolean own)
        throws ConfigException
    {
        Certificate subject = new Certificate(cert.getCertificate());
        Certificate ca = new Certificate(issuer);
        OcspChecker checker = new OcspChecker(chainContext.getResponders(), null, 10000, 30000, new GeneralOptions());
        ChainValidator responderValidator = chainContext.createValidator();
        OcspCheckResult result = new OcspCheckResult(context.getDate());
        OcspResponse atHand = context.getOcspResponses().get(cert.getSerialNumber());
        String cacheKey = issuer.getSubjectX500Principal().getName() + "#" + cert.getSerialNumber();
        Object[] cached = ocspCache.get(cacheKey);
        if (null == atHand && null != cached && System.currentTimeMillis() - (Long) cached[1] < context.getOcspCacheSeconds() * 1000L)
        {
            atHand = (OcspResponse) cached[0];
        }
        try
        {
            if (null != atHand)
            {
                checker.validateOcspResponse(subject, ca, atHand, result, responderValidator, null, false);
            }
            else
            {
                checker.checkCertificate(subject, ca, true, result, null, false, responderValidator);
            }
        }
        catch (ConfigException e)
        {
            if (own && result.isRevoked())
            {
                context.setRevocation(result.getRevocationTime(), "revoked according to OCSP");
            }
            if (null != result.getEncodedResponse())
            {
                try
                {
                    context.addUsedOcspResponse(new OcspResponse(result.getEncodedResponse()));
                }
                catch (java.text.ParseException unreadable)
                {
                    Log.warn("The OCSP response for " + describe(cert) + " cannot be kept: " + unreadable.getMessage());
                }
            }
            throw e;
        }
        if (null == atHand)
        {
            try
            {
                atHand = new OcspResponse(result.getEncodedResponse());
            }
            catch (java.text.ParseException e)
            {
                throw new ConfigException(314, "The OCSP response cannot be read: " + e.getMessage(), e);
            }
            ocspCache.put(cacheKey, new Object[] { atHand, System.currentTimeMillis() });
        }
        context.addUsedOcspResponse(atHand);
        context.addMessage("The OCSP response for " + describe(cert) + " says that it is not revoked.");
    }

    private void checkCrl(ValidationContext context, ChainContext chainContext, TrustedCA ca, CertBase cert, X509Certificate issuer, boolean own)
        throws ConfigException
    {
        String issuerName = new SubjectName(issuer.getSubjectX500Principal()).getDistinguishedName();
        CrlHolder crl = context.getCrls().get(issuerName);
        // The item's CRL is taken only if it is signed by the issuer and not due before the validation date.
        if (null == crl || !crl.isSignedBy(issuer.getPublicKey()) || (null != crl.getNextUpdate() && crl.getNextUpdate().before(context.getDate())))
        {
            crl = fetchCrl(cert, issuer, chainContext.getCrlUrls(ca));
        }
        if (null == crl)
        {
            throw new ConfigException(315, "No CRL of " + issuerName + " is available to check " + describe(cert) + ".");
        }
        X509CRLEntry entry = crl.getEntry(cert.getSerialNumber());
        Date revoked = null == entry ? null : entry.getRevocationDate();
        CRLReason reason = null == entry ? null : entry.getRevocationReason();
        try
        {
            CrlEntry used = new CrlEntry(crl, revoked, null == reason ? null : Long.valueOf(reason.ordinal()));
            if (!context.isReturnCompleteCrl())
            {
                used = withoutCrl(used);
            }
            context.addUsedCrl(used);
        }
        catch (IOException e)
        {
            throw new ConfigException(315, "The CRL of " + issuerName + " cannot be encoded: " + e.getMessage(), e);
        }
        if (null != revoked && revoked.before(context.getDate()))
        {
            if (own)
            {
                context.setRevocation(revoked, null == reason ? null : RevocationReasons.b(reason.ordinal()));
            }
            throw new ConfigException(317, "The certificate of " + describe(cert) + " was revoked at " + revoked + " according to the CRL of "
                + issuerName + ".");
        }
        context.addMessage("The CRL of " + issuerName + " of " + crl.getThisUpdate() + " does not revoke " + describe(cert) + ".");
    }

    private static CrlEntry withoutCrl(CrlEntry used)
    {
        CrlEntry entry = new CrlEntry();
        entry.a(used.a());
        entry.b(used.b());
        entry.c(used.c());
        entry.d(used.d());
        return entry;
    }

    /**
     * The CRL of the issuer from the trust anchors' CRLs, the certificate's CRL distribution points
     * or the CA's CRL addresses; null if there is none.
     */
    private CrlHolder fetchCrl(CertBase cert, X509Certificate issuer, List<String> caUrls)
    {
        PublicKey key = issuer.getPublicKey();
        for (X509CRL known : trustAnchors.getCrls())
        {
            CrlHolder holder = new CrlHolder(known);
            if (holder.isSignedBy(key))
            {
                return holder;
            }
        }
        List<String> urls = new ArrayList<>();
        if (cert instanceof X509Cert)
        {
            urls.addAll(distributionPoints(((X509Cert) cert).getCertificate()));
        }
        urls.addAll(caUrls);
        for (String url : urls)
        {
            try (InputStream in = new URL(url).openStream())
            {
                X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(in.readAllBytes()));
                CrlHolder holder = new CrlHolder(crl);
                if (holder.isSignedBy(key))
                {
                    return holder;
                }
            }
            catch (IOException | GeneralSecurityException e)
            {
                Log.warn("The CRL at " + url + " cannot be read: " + e.getMessage());
            }
        }
        return null;
    }

    private static List<String> distributionPoints(X509Certificate cert)
    {
        List<String> urls = new ArrayList<>();
        byte[] extension = cert.getExtensionValue(org.bouncycastle.asn1.x509.Extension.cRLDistributionPoints.getId());
        if (null != extension)
        {
            CRLDistPoint points = CRLDistPoint.getInstance(ASN1OctetString.getInstance(extension).getOctets());
            for (DistributionPoint point : points.getDistributionPoints())
            {
                if (null != point.getDistributionPoint() && point.getDistributionPoint().getName() instanceof GeneralNames)
                {
                    for (GeneralName name : ((GeneralNames) point.getDistributionPoint().getName()).getNames())
                    {
                        if (name.getTagNo() == GeneralName.uniformResourceIdentifier)
                        {
                            urls.add(name.getName().toString());
                        }
                    }
                }
            }
        }
        return urls;
    }
}
