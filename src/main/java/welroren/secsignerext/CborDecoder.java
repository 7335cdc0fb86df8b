/*
 * Decodes CBOR items one at a time from a byte offset and recurses for arrays and maps. pos
 * advances past each item, which lets AuthenticatorData find where an embedded COSE key ends.
 * decode requires a single item to fill the whole buffer.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads CBOR (RFC 8949) as WebAuthn uses it: integers as Long, byte strings as byte[], text as
 * String, arrays as List, maps as LinkedHashMap, simple values as Boolean or null. Indefinite
 * lengths, tags and floats are refused.
 */
final class CborDecoder {
    private final byte[] data;
    private int pos;

    CborDecoder(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
    }

    /** The one item the bytes hold; trailing bytes are refused. */
    static Object decode(byte[] data) throws ParseException {
        CborDecoder d = new CborDecoder(data, 0);
        Object item = d.next();
        if (d.pos != data.length)
            throw new ParseException("Trailing bytes after the CBOR item", d.pos);
        return item;
    }

    /** The offset after the last item read. */
    int position() {
        return pos;
    }

    Object next() throws ParseException {
        int initial = read();
        // The high 3 bits give the major type and the low 5 bits the additional info. For example,
        // 0xA5 is a map with 5 pairs.
        int major = initial >> 5;
        long arg = argument(initial & 0x1f);
        switch (major) {
            case 0:
                return arg;
            case 1:
                // A negative integer is encoded as −1 − n. For example, 0x26 has n = 6 and decodes
                // to −7.
                return -1 - arg;
            case 2:
                return bytes(arg);
            case 3:
                return new String(bytes(arg), StandardCharsets.UTF_8);
            case 4: {
                List<Object> list = new ArrayList<>();
                for (long i = 0; i < arg; i++)
                    list.add(next());
                return list;
            }
            case 5: {
                Map<Object, Object> map = new LinkedHashMap<>();
                for (long i = 0; i < arg; i++)
                    map.put(next(), next());
                return map;
            }
            case 7:
                // Only false, true and null are accepted among simple values. Floats and other
                // simple values end up in the default branch.
                if ((initial & 0x1f) == 20)
                    return Boolean.FALSE;
                if ((initial & 0x1f) == 21)
                    return Boolean.TRUE;
                if ((initial & 0x1f) == 22)
                    return null;
                // fall through
            default:
                throw new ParseException("Unsupported CBOR item 0x" + Integer.toHexString(initial), pos - 1);
        }
    }

    private long argument(int info) throws ParseException {
        if (info < 24)
            return info;
        // Additional info 24 to 27 is followed by 1, 2, 4 or 8 argument bytes. Info 28 to 31,
        // which includes the indefinite-length marker, is refused.
        int n = info == 24 ? 1 : info == 25 ? 2 : info == 26 ? 4 : info == 27 ? 8 : -1;
        if (n < 0)
            throw new ParseException("Unsupported CBOR length " + info, pos - 1);
        byte[] b = bytes(n);
        BigInteger v = new BigInteger(1, b);
        // Arguments are limited to 62 bits, so they fit in a long and −1 − arg cannot overflow.
        if (v.bitLength() > 62)
            throw new ParseException("CBOR value too large", pos);
        return v.longValue();
    }

    private int read() throws ParseException {
        if (pos >= data.length)
            throw new ParseException("CBOR data ends early", pos);
        return data[pos++] & 0xff;
    }

    private byte[] bytes(long n) throws ParseException {
        // The check is done in long arithmetic, so a huge declared length is refused before the
        // cast to int and the allocation.
        if (n > data.length - pos)
            throw new ParseException("CBOR data ends early", pos);
        byte[] b = new byte[(int) n];
        System.arraycopy(data, pos, b, 0, (int) n);
        pos += (int) n;
        return b;
    }
}
