package welroren.secsignersigg;

/**
 * Nachricht ClientHello: Version, Zufallszahl, Session-ID, Cipher Suites, Kompression und
 * Extensions des Clients.
 */
class TlsClientHello extends TlsHandshakeMessage {

    private int minorVersion;
    private byte[] random;
    private byte[] sessionId;
    private int[] cipherSuites;
    private byte[] compressionMethods;
    private byte[] extensions;

    /**
     * Constructor, parst die ClientHello Nachricht.
     *
     * @param data byte[], Inhalt der Nachricht ohne Header
     * @throws TlsException bei fehlerhafter Nachricht
     */
    public TlsClientHello(byte[] data) throws TlsException {
        this.minorVersion = getMinorVersion(data);
        TlsMessageReader in = new TlsMessageReader(data, "client hello");
        // Skips the two version bytes; the version is kept through getMinorVersion above.
        in.readBytes(2);
        this.random = in.readBytes(32);
        this.sessionId = in.readVector(1);
        byte[] suites = in.readVector(2);
        // Each suite takes 2 bytes, so an empty or odd-length list cannot be valid.
        if (suites.length == 0 || suites.length % 2 != 0) {
            throw new TlsException("Invalid cipher suite list length " + suites.length + " in TLS client hello.");
        }
        this.cipherSuites = new int[suites.length / 2];
        for (int i = 0; i < cipherSuites.length; i++) {
            // Big-endian pair: bytes 0xC0 0x2F give 0xC02F.
            cipherSuites[i] = (suites[2 * i] & 0xff) << 8 | suites[2 * i + 1] & 0xff;
        }
        this.compressionMethods = in.readVector(1);
        // Extensions are optional in a client hello.
        this.extensions = in.remaining() > 0 ? in.readVector(2) : new byte[0];
        in.requireEnd();
    }

    public int getClientMinorVersion() {
        return minorVersion;
    }

    public byte[] getRandom() {
        return random;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public int[] getCipherSuites() {
        return cipherSuites;
    }

    public byte[] getCompressionMethods() {
        return compressionMethods;
    }

    public byte[] getExtensions() {
        return extensions;
    }
}
