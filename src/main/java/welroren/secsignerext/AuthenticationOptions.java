/*
 * Holds the options of one FIDO authentication and turns them into a key-ordered map for JSON.
 * toJson fixes the order of the keys, and toString serializes that same map.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The options of a FIDO authentication (PublicKeyCredentialRequestOptions) sent to the client.
 */
public class AuthenticationOptions {
    private final String challenge;
    private final Long timeout;
    private final String rpId;
    private final List<CredentialDescriptor> allowCredentials;
    private final RpConfig rpConfig;

    public AuthenticationOptions(String challenge, Long timeout, String rpId,
                                 List<CredentialDescriptor> allowCredentials, RpConfig rpConfig) {
        this.challenge = challenge;
        this.timeout = timeout;
        this.rpId = rpId;
        this.allowCredentials = allowCredentials;
        this.rpConfig = rpConfig;
    }

    /**
     * A LinkedHashMap keeps the keys in order: challenge, timeout, rpId, allowCredentials, then
     * userVerification. A null timeout is still written as a null value. allowCredentials must not
     * be null; an empty list gives an empty array.
     */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("challenge", challenge);
        m.put("timeout", timeout);
        m.put("rpId", rpId);
        List<Object> allow = new ArrayList<>();
        for (CredentialDescriptor d : allowCredentials)
            allow.add(d.toJson());
        m.put("allowCredentials", allow);
        // userVerification is written only when an RpConfig was given; otherwise the key is left
        // out.
        if (rpConfig != null)
            m.put("userVerification", rpConfig.getUserVerification());
        return m;
    }

    @Override
    public String toString() {
        return "AuthenticationOptions" + JsonSerializer.serialize(toJson(), false);
    }
}
