package welroren.secsignersigg;

/**
 * Nachricht CertificateVerify: der Signaturalgorithmus und die Signatur über den bisherigen
 * Handshake.
 */
class TlsCertificateVerify extends TlsHandshakeMessage {

    private int signatureAlgorithm;
    private byte[] signature;
    private boolean fromClient;

    /**
     * Constructor, parst die CertificateVerify Nachricht.
     *
     * @param data            byte[], Inhalt der Nachricht ohne Header
     * @param isServerContext boolean, true wenn der Server die Nachricht des Clients empfängt
     * @throws TlsException bei fehlerhafter Nachricht
     */
    public TlsCertificateVerify(byte[] data, boolean isServerContext) throws TlsException {
        TlsMessageReader in = new TlsMessageReader(data, "certificate verify");
        // The 2-byte signature scheme comes before the signature.
        this.signatureAlgorithm = in.readNumber(2);
        this.signature = in.readVector(2);
        in.requireEnd();
        // A zero-length signature is a decode_error (alert 50).
        if (signature.length == 0) {
            throw new TlsException(50, "Empty signature in TLS certificate verify.");
        }
        // Only the server receives the client's CertificateVerify, so the server context means the
        // signature is the client's.
        this.fromClient = isServerContext;
    }

    public int getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public byte[] getSignature() {
        return signature;
    }

    /**
     * True wenn die Signatur vom Client stammt (TLS 1.3 signiert dann mit dem Kontext "client
     * CertificateVerify").
     */
    public boolean isFromClient() {
        return fromClient;
    }
}
