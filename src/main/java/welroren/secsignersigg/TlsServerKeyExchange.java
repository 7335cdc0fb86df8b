package welroren.secsignersigg;

/**
 * Nachricht ServerKeyExchange (TLS 1.2, ECDHE): die benannte Kurve, der ephemere öffentliche
 * Punkt des Servers und dessen Signatur.
 */
class TlsServerKeyExchange extends TlsHandshakeMessage {

    // ECCurveType named_curve
    private static final int CURVE_TYPE_NAMED_CURVE = 3;

    private int namedCurve;
    private byte[] publicPoint;
    private int signatureAlgorithm;
    private byte[] signature;
    private byte[] signedParams;

    /**
     * Constructor, parst die ServerKeyExchange Nachricht.
     *
     * @param data            byte[], Inhalt der Nachricht ohne Header
     * @param isServerContext boolean, true auf der Server-Seite, die diese Nachricht nie empfangen darf
     * @throws TlsException bei fehlerhafter oder unerwarteter Nachricht
     */
    public TlsServerKeyExchange(byte[] data, boolean isServerContext) throws TlsException {
        // 10 is the unexpected_message alert: only a client may receive this message.
        if (isServerContext) {
            throw new TlsException(10, "Received server key exchange in server context.");
        }
        TlsMessageReader in = new TlsMessageReader(data, "server key exchange");
        int curveType = in.readNumber(1);
        // Only named curves are parsed; 40 is the handshake_failure alert.
        if (curveType != CURVE_TYPE_NAMED_CURVE) {
            throw new TlsException(40, "Unsupported EC curve type " + curveType + " in TLS server key exchange.");
        }
        this.namedCurve = in.readNumber(2);
        this.publicPoint = in.readVector(1);
        // The signature covers the client and server random and these parameters.
        int paramsLength = 4 + publicPoint.length;
        this.signedParams = new byte[paramsLength];
        // The parameters start at offset 0. They can be copied only now that the point length is
        // known, and they stop before the signature fields.
        System.arraycopy(data, 0, signedParams, 0, paramsLength);
        this.signatureAlgorithm = in.readNumber(2);
        this.signature = in.readVector(2);
        in.requireEnd();
    }

    public int getNamedCurve() {
        return namedCurve;
    }

    public byte[] getPublicPoint() {
        return publicPoint;
    }

    public int getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getSignedParams() {
        return signedParams;
    }
}
