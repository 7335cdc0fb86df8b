/*
 * An unchecked IllegalStateException subtype, built from a message alone or from a message and a
 * cause.
 */
package welroren.secsignersigg;

public class ServiceStateException extends IllegalStateException {

    private static final long serialVersionUID = 2066594287840357349L;

    public ServiceStateException(String s) {
        super(s);
    }

    public ServiceStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
