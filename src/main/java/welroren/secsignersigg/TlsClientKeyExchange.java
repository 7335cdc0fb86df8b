package welroren.secsignersigg;

/**
 * Nachricht ClientKeyExchange (TLS 1.2): der ephemere EC-Punkt des Clients (ECDHE) oder das mit
 * dem Server-Schlüssel verschlüsselte Pre-Master-Secret (RSA).
 */
class TlsClientKeyExchange extends TlsHandshakeMessage {

    private byte[] exchangeKeys;
    private boolean ecdhe;

    /**
     * Constructor, parst die ClientKeyExchange Nachricht.
     *
     * @param data        byte[], Inhalt der Nachricht ohne Header
     * @param serverState TlsContext, Verbindungsstatus mit der gewählten Cipher Suite; nur der
     *                    Server empfängt diese Nachricht
     * @throws TlsException bei fehlerhafter oder unerwarteter Nachricht
     */
    public TlsClientKeyExchange(byte[] data, TlsContext serverState) throws TlsException {
        // Only a server has this state; 10 is the unexpected_message alert.
        if (serverState == null) {
            throw new TlsException(10, "Received client key exchange without server state.");
        }
        this.ecdhe = serverState.isEcdhe();
        TlsMessageReader in = new TlsMessageReader(data, "client key exchange");
        // An ECDHE point has a 1-byte length and an RSA pre-master secret a 2-byte one, so the
        // suite must be known before the body can be parsed.
        this.exchangeKeys = in.readVector(ecdhe ? 1 : 2);
        in.requireEnd();
        // Empty key data is a decode_error (alert 50).
        if (exchangeKeys.length == 0) {
            throw new TlsException(50, "Empty key exchange data in TLS client key exchange.");
        }
    }

    /**
     * Der EC-Punkt (ECDHE) oder das verschlüsselte Pre-Master-Secret (RSA).
     */
    public byte[] getExchangeKeys() {
        return exchangeKeys;
    }

    public boolean isEcdhe() {
        return ecdhe;
    }
}
