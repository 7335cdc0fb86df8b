package welroren.secsignersigg;

/**
 * Cursor over the body of one TLS handshake message: reads big-endian numbers and length-prefixed
 * vectors, and throws a TlsException naming the message when the body ends too early.
 */
class TlsMessageReader {

    private final byte[] data;
    private final String messageName;
    private int pos;

    /**
     * A null body fails the same way as one that ends too early.
     */
    TlsMessageReader(byte[] data, String messageName) throws TlsException {
        if (data == null) {
            throw new TlsException("EOF when reading TLS " + messageName + ".");
        }
        this.data = data;
        this.messageName = messageName;
    }

    /**
     * Reads an unsigned big-endian number of the given byte count (1 to 3).
     */
    int readNumber(int bytes) throws TlsException {
        // Bounds are checked before any byte is taken.
        require(bytes);
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            // Example: bytes 0x01 0x02 0x03 give 0x010203 = 66051. At most 3 bytes keeps the value
            // below 2^24 and positive.
            value = value << 8 | data[pos++] & 0xff;
        }
        return value;
    }

    /**
     * Reads exactly length bytes.
     */
    byte[] readBytes(int length) throws TlsException {
        require(length);
        byte[] out = new byte[length];
        System.arraycopy(data, pos, out, 0, length);
        pos += length;
        return out;
    }

    /**
     * Reads a vector whose length is given in lengthBytes bytes in front of it.
     */
    byte[] readVector(int lengthBytes) throws TlsException {
        return readBytes(readNumber(lengthBytes));
    }

    int remaining() {
        return data.length - pos;
    }

    /**
     * Fails if bytes are left after the last field of the message.
     */
    void requireEnd() throws TlsException {
        if (pos != data.length) {
            throw new TlsException("TLS " + messageName + " contains " + (data.length - pos) + " extra bytes.");
        }
    }

    private void require(int length) throws TlsException {
        // Compares against data.length - pos rather than pos + length, so a large length cannot
        // overflow. A negative length fails too.
        if (length < 0 || length > data.length - pos) {
            throw new TlsException("EOF when reading TLS " + messageName + ".");
        }
    }
}
