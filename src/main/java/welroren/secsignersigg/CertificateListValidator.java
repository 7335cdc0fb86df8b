/*
 * Decides whether a server's certificate chain is accepted. The first certificate passes at once
 * if its DER bytes match one of the trusted certificates. Otherwise the rest of the chain is
 * registered with the ChainValidator as intermediates and the first certificate is validated
 * against trust anchors built from the trusted certificates. One of its subject names must then
 * match the host name through matchesHostName. Every rejection is reported as an IOException.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class CertificateListValidator implements CertificateValidator
{

    /**
     * Wrappers of the trusted DER encodings, used for exact-match lookups; whether this set is
     * empty also decides whether chain validation is tried at all.
     */
    private Set<CertificateHolder> trustedCerts;

    private ChainValidator validator;

    /**
     * @param trustedDERCertificates
     *            - the list of DER encoded trusted certificates.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public CertificateListValidator(List<byte[]> trustedDERCertificates)
    {
        Hashtable trustAnchors = new Hashtable();
        this.trustedCerts = new HashSet<CertificateHolder>();

        X509Cert x509;
        // A certificate that fails to parse is logged and skipped. Because it is added to
        // trustedCerts before parsing, it can still match exactly even though it is absent from
        // the trust anchors.
        for (byte[] bytes : trustedDERCertificates)
        {
            try
            {
                this.trustedCerts.add(new CertificateHolder(bytes));
                x509 = new X509Cert(bytes, true);
                CertificateTableUtil.addCertificate(trustAnchors, x509, null, null, null);
                Log.verbose("Imported trusted cert " + x509.getSubject().getDisplayString() + " into CertificateListValidator");
            }
            catch (Exception ex)
            {
                Log.error("Could not add the certs to the chain validator: " + ex.getMessage());
            }
        }

        // Built from every certificate that parsed. An empty table still gives a validator, but
        // validateChain rejects every chain when trustedCerts is empty.
        this.validator = new ChainValidator(new TrustAnchors(trustAnchors, null, null));

        Log.verbose("CertificateListValidator initialized with " + this.trustedCerts.size() + " certificates.");
    }

    /**
     * @param validator
     *            - the pre-configured {@link ChainValidator} object
     * @param trustedDERCertificates
     *            - the trusted certs, in the form of {@link CertificateHolder} objects.
     */
    public CertificateListValidator(ChainValidator validator, Set<CertificateHolder> trustedDERCertificates)
    {
        this.validator = validator;
        // Stores the given set itself, so later changes the caller makes to it affect lookups
        // here.
        this.trustedCerts = trustedDERCertificates;

        Log.verbose("CertificateListValidator initialized with " + this.trustedCerts.size() + " certificates.");
    }

    @Override
    public void validateChain(X509Cert[] peerCertificateChain, String securedSiteHostName) throws IOException
    {
        X509Cert serverCert;
        byte[] der;
        X509Cert[] intermediateChain = null;
        try
        {
            // An empty chain throws here and is reported as an unparsable chain.
            serverCert = peerCertificateChain[0];
            der = serverCert.getEncoded();
            // With three certificates, elements 1 and 2 become the intermediates; a chain of one
            // leaves intermediateChain null, and it is passed on as null.
            if (peerCertificateChain.length > 1)
            {
                intermediateChain = new X509Cert[peerCertificateChain.length - 1];
                System.arraycopy(peerCertificateChain, 1, intermediateChain, 0, peerCertificateChain.length - 1);
            }
        }
        catch (Exception ex)
        {
            throw new IOException("The server has sent a cert chain that is not parsable: " + ex);
        }

        if ((null != this.trustedCerts) && this.trustedCerts.contains(new CertificateHolder(der)))
        {
            // if there is a direct match with the trusted certificate list, we are good
            Log.verbose("Server certificate of " + serverCert.getSubject().getDisplayString() + " is identical to a configured trusted certificate.");
            return;
        }

        // but if not, we should validate the cert chain against the preconfigured trusted certs list
        boolean isHierarchyValid = ((null != trustedCerts) && !trustedCerts.isEmpty());
        // True only when at least one trusted certificate is configured; it says nothing yet about
        // the chain itself.
        if (isHierarchyValid)
        {
            if (null != this.validator)
            {
                List<String> validationErrors = new ArrayList<String>();
                List<String> validationWarnings = new ArrayList<String>();

                // Only basic constraints are checked; key usage, revocation status and extended
                // key usage are not.
                boolean keyUsage = false;
                boolean basicConstraints = true;
                boolean revocationStatus = false;
                boolean extendedKeyUsage = false;

                // Registers the intermediate certificates before validating the server certificate itself
                validator.addIntermediateCertificates(intermediateChain);

                int result = this.validator.validate(serverCert, new Date(), validationErrors, validationWarnings, keyUsage,
                        basicConstraints, revocationStatus, extendedKeyUsage);

                // Only a result of 1 counts as valid. Any other value rejects the chain, after
                // each collected error is logged as a warning; the collected warnings are not
                // logged.
                if (1 != result)
                {
                    Log.warning("Server certificate of " + serverCert.getSubject().getDisplayString()
                            + " not accepted during certificate chain validation.");
                    for (String stErr : validationErrors)
                    {
                        Log.warning(stErr);
                    }
                    throw new IOException("Server certificate of " + serverCert.getSubject().getDisplayString()
                            + " not accepted during certificate chain validation.");
                }

                // The certificate chain is valid, but the host name must still match a subject name of the cert.
                String[] subjectNames = serverCert.getSubjectNames();
                // The first matching name accepts the chain; if none match, the full list of names
                // goes into the exception.
                for (String subjectName : subjectNames)
                {
                    if (matchesHostName(securedSiteHostName, subjectName))
                    {
                        Log.verbose("Server certificate of " + serverCert.getSubject().getDisplayString()
                            + " contains the subject name \"" + subjectName
                            + "\" which matches the connected host name \"" + securedSiteHostName + "\".");
                        return;
                    }
                }
                throw new IOException("Server certificate of " + Arrays.asList(subjectNames)
                    + " does not contain a subject name matching the connected host name \"" + securedSiteHostName
                    + "\".");
            }
            throw new IOException("CertificateChainValidator is null");
        }
        throw new IOException("There were no trusted certs configured so the cert " + serverCert.getSubject().getDisplayString()
            + " can't be validated");
    }

    /**
     * Compares without regard to case. "*.example.com" is reduced to "example.com" and matches
     * "a.example.com" and "a.b.example.com", but not "example.com" itself; without the wildcard,
     * only an exact match counts.
     */
    public static boolean matchesHostName(String securedSiteHostName, String certSubjectHostName)
    {
        String securedSiteLowerCase = securedSiteHostName.toLowerCase();
        String sertCNLowerCase = certSubjectHostName.toLowerCase();
        final boolean nameStartsWithWildcard = sertCNLowerCase.startsWith("*.");
        if (nameStartsWithWildcard)
        {
            sertCNLowerCase = sertCNLowerCase.substring(2); // remove the *.
        }
        // Rejects a name with no dot after its first character: "*.com" leaves "com" with index
        // -1, "localhost" also gives -1, and ".com" has its dot at index 0.
        if (sertCNLowerCase.indexOf('.') <= 0)
        {
            // e.g. *.com
            Log.warning("Certified host name " + certSubjectHostName + " ignored since it does not contain enough dots.");
            return false;
        }

        return nameStartsWithWildcard
            ? securedSiteLowerCase.endsWith("." + sertCNLowerCase)
            : securedSiteLowerCase.equals(sertCNLowerCase);
    }

}
