package welroren.secsignerext;

/**
 * What the attestation statement of a registration showed: its type, the attestation certificate
 * and the rest of its chain (DER, each null if none), metadata of the model (null if not known),
 * a description, and whether the chain leads to a trusted root.
 */
public class AttestationResult {
    /**
     * Fields are final, but the byte arrays are shared with the caller, not copied.
     */
    private final AttestationType type;
    private final byte[] certificate;
    private final byte[] certificateChain;
    private final String metadata;
    private final String description;
    /**
     * AttestationVerifier always sets this to false.
     */
    private final boolean trusted;

    public AttestationResult(AttestationType type, byte[] certificate, byte[] certificateChain, String metadata,
                             String description, boolean trusted) {
        this.type = type;
        this.certificate = certificate;
        this.certificateChain = certificateChain;
        this.metadata = metadata;
        this.description = description;
        this.trusted = trusted;
    }

    public AttestationType getType() {
        return type;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    /** The certificates after the attestation certificate, DER one after the other; null if none. */
    public byte[] getCertificateChain() {
        return certificateChain;
    }

    public String getMetadata() {
        return metadata;
    }

    public String getDescription() {
        return description;
    }

    public boolean isTrusted() {
        return trusted;
    }
}
