package welroren.secsignersigg;

abstract class TlsHandshakeMessage {

    /**
     * Analysiert die Nachrichten
     *
     * @param msgType            int der types nachricht: message_hash, client_hello, server_hello, ...
     * @param msgData            Daten-Array der Nachricht
     * @param isServerContext    boolean Signifier server oder client context
     * @param isClientAuthEnabled boolean client certificates aktiviert oder deaktiviert
     * @param serverState        TlsContext Verbindungsstatus
     *
     * @return TlsHandshakeMessage wenn existiert
     * @throws TlsException
     */
    public static TlsHandshakeMessage parse(
            int msgType,
            byte[] msgData,
            boolean isServerContext,
            boolean isClientAuthEnabled,
            TlsContext serverState
    ) throws TlsException {
        //Nachricht als Type zusammensetzen
        switch (msgType) {
            //  message_hash
            case -2:
                // message_hash is given as -2 here. It can never arrive off the wire, so receiving
                // it is an error.
                throw new TlsException("TLS 1.3 message_hash is a virtual message type that is only used for transscript hash "
                        + "calculation and never actually sent.");

            // hello request
            case 0:
                throw new TlsException("hello request not implemented.");

            // client hello
            case 1:
                return new TlsClientHello(msgData);

            // server hello
            case 2:
                return new TlsServerHello(msgData);

            // new session ticket
            case 4:
                return new TlsNewSessionTicket(msgData);
            case 5:
                throw new TlsException("end of early data not implemented yet (TLS 1.3).");
            case 8:
                return new TlsEncryptedExtensions(msgData);

            // client/server certificate
            case 11:
                return new TlsCertificate(msgData, isClientAuthEnabled);

            // server key exchange
            case 12:
                return new TlsServerKeyExchange(msgData, isServerContext);

            // certificate request
            case 13:
                return new TlsCertificateRequest(msgData, isServerContext, isClientAuthEnabled);

            // server hello done
            case 14:
                // server hello done has no body, so there is no message object and callers receive
                // null for type 14.
                return null;

            // CertificateVerify
            case 15:
                return new TlsCertificateVerify(msgData, isServerContext);

            // client key exchange
            case 16:
                return new TlsClientKeyExchange(msgData, serverState);

            // finished
            case 20:
                return new TlsFinished(msgData);
            case 24:
                throw new TlsException("key update not implemented yet (TLS 1.3).");
            default:
                throw new TlsException("Unknown handshake message type: " + msgType);
        }
    }

    /**
     * Suche nach der Versionsnummer in das Handshake-Nachricht.
     * Wenn die Major Version der Gegenstelle nicht 3 ist, wird eine Exception geworfen.
     *
     * @param msg byte[] Daten Array einer beliebige Nachricht des TLS-Protokolls
     * @return int, Nummer der Minor Version
     * @throws TlsException
     */
    public static int getMinorVersion(byte[] msg) throws TlsException {
        if (msg == null || msg.length < 2) {
            throw new TlsException("EOF when reading TLS version.");
        }
        // Signed bytes are used, so a major byte above 127 shows up negative in the error message.
        // Only major version 3 is accepted.
        int major = msg[0];
        int minor = msg[1];
        if (major != 3) {
            throw new TlsException("TLS version " + major + "." + minor + " not supported.");
        }
        return minor;
    }
}
