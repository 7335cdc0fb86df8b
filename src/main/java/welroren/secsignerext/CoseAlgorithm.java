package welroren.secsignerext;

/**
 * COSE signature algorithms (IANA COSE Algorithms registry) a FIDO authenticator may use.
 */
public enum CoseAlgorithm {
    ES256(-7, "SHA256withECDSA"),
    ES384(-35, "SHA384withECDSA"),
    ES512(-36, "SHA512withECDSA"),
    /**
     * The three PSS entries share one JCA name, because the name alone does not fix the hash.
     */
    PS256(-37, "RSASSA-PSS"),
    PS384(-38, "RSASSA-PSS"),
    PS512(-39, "RSASSA-PSS"),
    RS256(-257, "SHA256withRSA"),
    RS384(-258, "SHA384withRSA"),
    RS512(-259, "SHA512withRSA"),
    /**
     * The value -65535 is the registry's RSASSA-PKCS1-v1_5 with SHA-1.
     */
    RS1(-65535, "SHA1withRSA"),
    /**
     * EdDSA (-8) is mapped to Ed25519 only.
     */
    EdDSA(-8, "Ed25519");

    private final int value;
    private final String javaName;

    CoseAlgorithm(int value, String javaName) {
        this.value = value;
        this.javaName = javaName;
    }

    public int getValue() {
        return value;
    }

    /** The JCA signature algorithm name. */
    String getJavaName() {
        return javaName;
    }

    /** The algorithm with the COSE value, or null. */
    public static CoseAlgorithm fromValue(long value) {
        // The value is a long because CBOR integers decode as Long. An unknown value gives null,
        // not an exception.
        for (CoseAlgorithm a : values())
            if (a.value == value)
                return a;
        return null;
    }
}
