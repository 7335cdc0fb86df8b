package welroren.secsignerext;

/**
 * The attestation conveyance preference sent with registration options.
 */
public enum AttestationPreference {
    NONE("none"),
    INDIRECT("indirect"),
    DIRECT("direct"),
    ENTERPRISE("enterprise");

    private final String value;

    AttestationPreference(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The preference named by the setting (its WebAuthn value, any case); "none" when not set.
     *
     * @throws IllegalArgumentException for an unknown value
     */
    public static AttestationPreference fromSetting(String setting) {
        // Null or blank means NONE. Matching trims and ignores case, so " Direct " gives DIRECT.
        if (setting == null || setting.trim().isEmpty())
            return NONE;
        for (AttestationPreference p : values())
            if (p.value.equalsIgnoreCase(setting.trim()))
                return p;
        // The message quotes the untrimmed setting.
        throw new IllegalArgumentException("Unknown FIDO attestation preference '" + setting + "'");
    }
}
