package welroren.secsignerext;

/**
 * The relying party's user verification requirement ("required", "preferred" or "discouraged").
 */
public class RpConfig {
    private final String userVerification;

    private RpConfig(String userVerification) {
        this.userVerification = userVerification;
    }

    /**
     * The configuration for the user verification setting; null when none is set.
     *
     * @throws IllegalArgumentException for an unknown value
     */
    public static RpConfig fromSetting(String userVerification) {
        // A blank value means the setting is unset and gives null, not an exception.
        if (userVerification == null || userVerification.trim().isEmpty())
            return null;
        // Stored trimmed and in lower case: " Required " gives "required".
        String v = userVerification.trim().toLowerCase();
        if (!v.equals("required") && !v.equals("preferred") && !v.equals("discouraged"))
            throw new IllegalArgumentException("Unknown FIDO user verification setting '" + userVerification + "'");
        return new RpConfig(v);
    }

    public String getUserVerification() {
        return userVerification;
    }
}
