package welroren.secsignerext;

/**
 * An error with FIDO contents or a FIDO step that cannot be completed; the code tells which.
 */
public class FidoException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; FidoService passes 37 for a license problem at log-in.
     */
    private final int code;

    public FidoException(String message, int code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
