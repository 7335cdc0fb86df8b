package welroren.secsignerext;

/**
 * Which authenticators may be used: built into the client device, or roaming (hardware tokens).
 */
public enum AuthenticatorAttachment {
    /**
     * These strings are the WebAuthn values sent to clients, so renaming a constant does not
     * change what is sent.
     */
    PLATFORM("platform"),
    CROSS_PLATFORM("cross-platform");

    private final String value;

    AuthenticatorAttachment(String value) {
        this.value = value;
    }

    /** The WebAuthn value. */
    public String getValue() {
        return value;
    }
}
