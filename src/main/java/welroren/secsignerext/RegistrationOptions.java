/*
 * Holds the parts of a FIDO registration request and turns them into nested maps and lists in the
 * shape of the JSON object the client receives; toString serializes that map.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The options of a FIDO registration (PublicKeyCredentialCreationOptions) sent to the client;
 * binary values as Base64url.
 */
public class RegistrationOptions {
    private final RelyingPartyEntity rp;
    private final String challenge;
    private final UserEntity user;
    private final List<CoseAlgorithmParameter> pubKeyCredParams;
    private final Long timeout;
    private final AttestationPreference attestation;
    private final AuthenticatorSelection authenticatorSelection;
    private final List<CredentialDescriptor> excludeCredentials;

    public RegistrationOptions(RelyingPartyEntity rp, String challenge, UserEntity user,
                               List<CoseAlgorithmParameter> pubKeyCredParams, Long timeout,
                               AttestationPreference attestation, AuthenticatorSelection authenticatorSelection,
                               List<CredentialDescriptor> excludeCredentials) {
        this.rp = rp;
        this.challenge = challenge;
        this.user = user;
        this.pubKeyCredParams = pubKeyCredParams;
        this.timeout = timeout;
        this.attestation = attestation;
        this.authenticatorSelection = authenticatorSelection;
        this.excludeCredentials = excludeCredentials;
    }

    /**
     * Keys go in a fixed order because the map is a LinkedHashMap, so the serialized text is
     * stable. rp, user, pubKeyCredParams and excludeCredentials must not be null, as they are
     * dereferenced here. authenticatorSelection and attestation are left out when null, while
     * timeout is put even when null.
     */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("rp", rp.toJson());
        m.put("user", user.toJson());
        m.put("challenge", challenge);
        List<Object> params = new ArrayList<>();
        for (CoseAlgorithmParameter p : pubKeyCredParams)
            params.add(p.toJson());
        m.put("pubKeyCredParams", params);
        m.put("timeout", timeout);
        // An empty exclude list still gives an empty array under excludeCredentials; the key is
        // not omitted.
        List<Object> exclude = new ArrayList<>();
        for (CredentialDescriptor d : excludeCredentials)
            exclude.add(d.toJson());
        m.put("excludeCredentials", exclude);
        if (authenticatorSelection != null)
            m.put("authenticatorSelection", authenticatorSelection.toJson());
        if (attestation != null)
            m.put("attestation", attestation.getValue());
        return m;
    }

    @Override
    public String toString() {
        // Builds on toJson, so the text shows the same keys in the same order as the map.
        return "RegistrationOptions" + JsonSerializer.serialize(toJson(), false);
    }
}
