/*
 * Request parameters for a signing process. They extend the base parameters with the flattened
 * signer status and identity maps. applySignerStatus records the status and the signer id, and
 * derives flags on the base request from that status. getParameters merges the status map and then
 * the identity map over the base map.
 */
package welroren.secsignersigg;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Parameters for creating a signing process.
 */
public class SignMeParams 
extends SignMeRequestBase
{

    private String userName;

    private String signerIdentityId;

    private SignerStatus signerStatus;
    
    private SignMePerson identity;

    @Override
    @NotNull
    public Map<String, Object> getParameters() {
        // Later putAll calls overwrite keys of the same name, so identity values win over status
        // values, which win over base values.
        Map<String, Object> map = super.getParameters();
        if (null != signerStatus)
        {
            map.putAll(signerStatus.toMap());
        }
        if (null != identity)
        {
            map.putAll(identity.toMap());
        }
        return map;
    }
    
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setSignerIdentityId(String signerIdentityId) {
        this.signerIdentityId = signerIdentityId;
    }

    public void applySignerStatus(@NotNull SignerStatus signerStatus)
    {
        // A null status is rejected before any field changes.
        this.signerStatus = Objects.requireNonNull(signerStatus);
        this.signerIdentityId = signerStatus.getSignerIdentityId();
        boolean identityAvailable = null != signerStatus.getIdentity();
        boolean mobileNumberStored = signerStatus.isMobileNumberStored();
        boolean certificateExisting = signerStatus.isSignerExisting();
        boolean mobileNumberVerified = signerStatus.isMobileNumberVerified();
        // Example: a signer that exists with a stored but unverified number gives true; with no
        // signer the result is false whatever the number state.
        boolean needsMobileNumber = certificateExisting && (! mobileNumberStored || ! mobileNumberVerified);
        boolean publicKeyAvailable = certificateExisting
                && mobileNumberVerified 
                && mobileNumberStored && ! identityAvailable;
        // Both the certificate request flag and the signing flag follow whether the signer exists.
        certificateRequestFlag(certificateExisting);
        signingFlag(certificateExisting);
        identityAvailableFlag(identityAvailable);
        needsMobileNumberFlag(needsMobileNumber);
    }
    
    public void setIdentity(SignMePerson identity) {
        this.identity = identity;
    }

}
