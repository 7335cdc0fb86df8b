package welroren.secsignerext;

/**
 * The attestation statement of a FIDO registration cannot be read or does not verify.
 */
public class AttestationException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Used where no underlying exception exists; the other form keeps the cause.
     */
    public AttestationException(String message) {
        super(message);
    }

    public AttestationException(String message, Throwable cause) {
        super(message, cause);
    }
}
