/*
 * Wraps an array without copying it and compares and hashes it by content, so equal bytes act as
 * one key in hash maps. Changing the array after use as a key changes its hash.
 */
package welroren.secsignerext;

import java.util.Arrays;

/**
 * Bytes compared and hashed by their content.
 */
public final class ByteArrayWrapper {
    private final byte[] bytes;

    public ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayWrapper && Arrays.equals(bytes, ((ByteArrayWrapper) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexFormatter.toHex(bytes);
    }
}
