package welroren.secsignersigg;

/**
 * Unchecked failure of a configuration step that cannot throw a checked exception.
 */
public class ConfigRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * The checked cause stays in the chain for logs and handlers.
     */
    public ConfigRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
