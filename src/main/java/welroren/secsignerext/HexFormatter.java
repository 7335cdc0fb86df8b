package welroren.secsignerext;

import java.util.HexFormat;

/**
 * Bytes as lower-case hex text for messages and logs.
 */
public final class HexFormatter {
    private HexFormatter() {
    }

    /** The bytes as hex; "null" for null. */
    public static String toHex(byte[] bytes) {
        // Gives the text "null" rather than null, so the result can go straight into a message.
        return bytes == null ? "null" : HexFormat.of().formatHex(bytes);
    }
}
