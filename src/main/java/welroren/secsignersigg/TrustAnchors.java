package welroren.secsignersigg;

import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The certificates a chain must end in, with the CRLs to check revocation against and the
 * certificate policies a chain must carry.
 */
public class TrustAnchors
{
    private final Set<TrustAnchor> anchors = new HashSet<>();
    private final List<X509CRL> crls = new ArrayList<>();
    private final Set<String> requiredPolicies = new HashSet<>();

    /**
     * @param certificates     the trusted certificates, keyed by name
     * @param crls             CRLs for revocation checks, or null
     * @param requiredPolicies OIDs of which a chain must carry one, or null for any
     */
    public TrustAnchors(Map<String, X509Cert> certificates, Collection<X509CRL> crls, Set<String> requiredPolicies)
    {
        for (X509Cert cert : certificates.values())
        {
            // The map keys are dropped; only the certificates become anchors, each with null name
            // constraints.
            anchors.add(new TrustAnchor(cert.getCertificate(), null));
        }
        // A null CRL collection leaves the list empty.
        if (crls != null)
        {
            this.crls.addAll(crls);
        }
        // A null set leaves the set empty, which the constructor doc reads as any policy.
        if (requiredPolicies != null)
        {
            this.requiredPolicies.addAll(requiredPolicies);
        }
    }

    public Set<TrustAnchor> getAnchors()
    {
        // Returns the set this object holds, so changes by a caller show up here.
        return anchors;
    }

    public List<X509CRL> getCrls()
    {
        return crls;
    }

    public Set<String> getRequiredPolicies()
    {
        return requiredPolicies;
    }
}
