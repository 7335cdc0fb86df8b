package welroren.secsignerext;

/**
 * A PKCS#11 function failed; carries its return value (CKR_...).
 */
public class Pkcs11Exception extends Exception {

    private static final long serialVersionUID = 1L;

    private final long errorCode;

    /**
     * For the native code (JNI ThrowNew): a message starting with the return value in hex, e.g.
     * "0x191 C_Initialize failed", gives that error code; any other message the code -1.
     */
    public Pkcs11Exception(String message) {
        super(message);
        this.errorCode = parseCode(message);
    }

    public Pkcs11Exception(String message, long errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }

    private static long parseCode(String message) {
        if (message == null || !message.startsWith("0x")) {
            return -1;
        }
        int end = 2;
        while (end < message.length() && Character.digit(message.charAt(end), 16) >= 0) {
            end++;
        }
        // More than 16 hex digits cannot fit in a long and give -1, as does "0x" with no digits.
        // For example, "0x191 C_Initialize failed" gives 401.
        return end == 2 || end > 18 ? -1 : Long.parseUnsignedLong(message.substring(2, end), 16);
    }

    @Override
    public String toString() {
        // The code -1 prints as ffffffffffffffff.
        return super.toString() + " (CKR 0x" + Long.toHexString(errorCode) + ")";
    }
}
