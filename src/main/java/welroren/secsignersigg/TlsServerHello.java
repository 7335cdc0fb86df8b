package welroren.secsignersigg;

/**
 * Nachricht ServerHello: Version, Zufallszahl, Session-ID, gewählte Cipher Suite und Extensions
 * des Servers.
 */
class TlsServerHello extends TlsHandshakeMessage {

    private int minorVersion;
    private byte[] random;
    private byte[] sessionId;
    private int cipherSuite;
    private int compressionMethod;
    private byte[] extensions;

    /**
     * Constructor, parst die ServerHello Nachricht.
     *
     * @param data byte[], Inhalt der Nachricht ohne Header
     * @throws TlsException bei fehlerhafter Nachricht
     */
    public TlsServerHello(byte[] data) throws TlsException {
        this.minorVersion = getMinorVersion(data);
        TlsMessageReader in = new TlsMessageReader(data, "server hello");
        // Skips the two version bytes; the version is kept through getMinorVersion above.
        in.readBytes(2);
        this.random = in.readBytes(32);
        this.sessionId = in.readVector(1);
        this.cipherSuite = in.readNumber(2);
        // A server hello carries one chosen suite and one compression byte, not lists.
        this.compressionMethod = in.readNumber(1);
        // Extensions are optional here; when absent they are an empty array, never null.
        this.extensions = in.remaining() > 0 ? in.readVector(2) : new byte[0];
        in.requireEnd();
    }

    public int getServerMinorVersion() {
        return minorVersion;
    }

    public byte[] getRandom() {
        return random;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public int getCipherSuite() {
        return cipherSuite;
    }

    public int getCompressionMethod() {
        return compressionMethod;
    }

    public byte[] getExtensions() {
        return extensions;
    }
}
