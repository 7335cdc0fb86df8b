package welroren.secsignersigg;

/**
 * Exceptions für TLS-Meldungen
 */
public class TlsException extends Exception {

    // Alert code type
    private int alertCode = -1;

    /**
     * Constructor
     *
     * @param message String, Meldung
     */
    public TlsException(String message) {
        super(message);
    }

    /**
     * Constructor, erstellt Exceptions mit angefügter Ausnahme
     *
     * @param message, String, Meldung
     * @param cause, Throwable, Ausnahme
     */
    public TlsException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor für Alert Exception,
     * erstellt Exceptions mit Fehler CODE
     *
     * @param alertCode, CODE des Fehlers
     * @param message    Fehler Meldung
     */
    public TlsException(int alertCode, String message) {
        super(message);
        this.alertCode = alertCode;
    }

    /**
     * Returns -1 unless the alert-code constructor was used.
     */
    public int getAlertCode() {
        return alertCode;
    }
}
