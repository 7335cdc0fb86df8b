package welroren.secsignerext;

/**
 * The installed licence does not cover what was asked.
 */
public class LicenseException extends Exception {
    /**
     * Exception is Serializable, so a fixed id keeps the serialized form stable between builds.
     */
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
