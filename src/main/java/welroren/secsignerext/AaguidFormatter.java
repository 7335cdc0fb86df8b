package welroren.secsignerext;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * An authenticator model's AAGUID (16 bytes) as UUID text, e.g. "cb69481e-8ff7-4039-93ec-0a2729a154a8".
 */
public final class AaguidFormatter {
    private AaguidFormatter() {
    }

    public static String format(byte[] aaguid) {
        // Two big-endian longs are read. Fewer than 16 bytes throw BufferUnderflowException, and
        // any bytes past 16 are ignored.
        ByteBuffer b = ByteBuffer.wrap(aaguid);
        return new UUID(b.getLong(), b.getLong()).toString();
    }
}
