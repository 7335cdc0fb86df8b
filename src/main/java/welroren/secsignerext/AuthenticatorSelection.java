package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The authenticatorSelection of registration options: attachment (null = any), resident key
 * requirement and user verification.
 */
public class AuthenticatorSelection {
    private final AuthenticatorAttachment authenticatorAttachment;
    private final boolean requireResidentKey;
    private final String residentKey;
    private final RpConfig rpConfig;

    /**
     * @param residentKey "discouraged", "preferred" or "required"; null to send only requireResidentKey
     * @param rpConfig the user verification; null to leave it to the client
     */
    public AuthenticatorSelection(AuthenticatorAttachment authenticatorAttachment, boolean requireResidentKey,
                                  String residentKey, RpConfig rpConfig) {
        this.authenticatorAttachment = authenticatorAttachment;
        this.requireResidentKey = requireResidentKey;
        this.residentKey = residentKey;
        this.rpConfig = rpConfig;
    }

    public AuthenticatorAttachment getAuthenticatorAttachment() {
        return authenticatorAttachment;
    }

    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        // A null attachment leaves the key out rather than sending a null value.
        if (authenticatorAttachment != null)
            m.put("authenticatorAttachment", authenticatorAttachment.getValue());
        // requireResidentKey is always written, even when residentKey is also given. The two
        // values are not checked against each other.
        m.put("requireResidentKey", requireResidentKey);
        if (residentKey != null)
            m.put("residentKey", residentKey);
        if (rpConfig != null)
            m.put("userVerification", rpConfig.getUserVerification());
        return m;
    }
}
