package welroren.secsignerext;

/**
 * The attestation types of WebAuthn (section 6.5.4).
 */
public enum AttestationType {
    NONE,
    BASIC,
    ATTCA,
    SELF,
    /**
     * AttestationVerifier produces only NONE, BASIC and SELF.
     */
    AnonymizationCA
}
