package welroren.secsignersigg;

/**
 * Nachricht CertificateRequest: die Anforderung eines Client-Zertifikats durch den Server, im
 * Format von TLS 1.2 (Zertifikatstypen, Signaturalgorithmen, CA-Namen) oder TLS 1.3 (Request
 * Context und Extensions).
 */
class TlsCertificateRequest extends TlsHandshakeMessage {

    private byte[] requestContext;
    private byte[] certificateTypes;
    private byte[] signatureAlgorithms;
    private byte[] certificateAuthorities;
    private byte[] extensions;
    private boolean clientAuthEnabled;

    /**
     * Constructor, parst die CertificateRequest Nachricht.
     *
     * @param data                byte[], Inhalt der Nachricht ohne Header
     * @param isServerContext     boolean, true auf der Server-Seite, die diese Nachricht nie empfangen darf
     * @param isClientAuthEnabled boolean, ob der Client ein Zertifikat hat, mit dem er antworten kann
     * @throws TlsException bei fehlerhafter oder unerwarteter Nachricht
     */
    public TlsCertificateRequest(byte[] data, boolean isServerContext, boolean isClientAuthEnabled) throws TlsException {
        // 10 is the TLS unexpected_message alert: only a client may receive this message.
        if (isServerContext) {
            throw new TlsException(10, "Received certificate request in server context.");
        }
        this.clientAuthEnabled = isClientAuthEnabled;
        // The layout is chosen from the bytes, not from a negotiated version: anything that is not
        // exactly the three TLS 1.2 vectors is parsed as TLS 1.3.
        if (isTls12Layout(data)) {
            TlsMessageReader in = new TlsMessageReader(data, "certificate request");
            this.certificateTypes = in.readVector(1);
            this.signatureAlgorithms = in.readVector(2);
            this.certificateAuthorities = in.readVector(2);
            in.requireEnd();
        } else {
            TlsMessageReader in = new TlsMessageReader(data, "certificate request");
            this.requestContext = in.readVector(1);
            this.extensions = in.readVector(2);
            in.requireEnd();
        }
    }

    /**
     * True if the three TLS 1.2 vectors fill the message exactly.
     */
    private static boolean isTls12Layout(byte[] data) {
        if (data == null || data.length < 1) {
            return false;
        }
        // Example: a 1-byte type list, 2 bytes of algorithms and an empty CA list make 8 bytes;
        // pos goes 2, 6, 8 and matches the length.
        int pos = 1 + (data[0] & 0xff);
        for (int i = 0; i < 2; i++) {
            // Each 2-byte length must be in bounds before it is read.
            if (pos + 2 > data.length) {
                return false;
            }
            pos += 2 + ((data[pos] & 0xff) << 8 | data[pos + 1] & 0xff);
        }
        return pos == data.length;
    }

    public byte[] getRequestContext() {
        return requestContext;
    }

    public byte[] getCertificateTypes() {
        return certificateTypes;
    }

    public byte[] getSignatureAlgorithms() {
        return signatureAlgorithms;
    }

    public byte[] getCertificateAuthorities() {
        return certificateAuthorities;
    }

    public byte[] getExtensions() {
        return extensions;
    }

    /**
     * Ob der Client mit einem Zertifikat antworten kann; sonst sendet er eine leere Liste.
     */
    public boolean isClientAuthEnabled() {
        return clientAuthEnabled;
    }
}
