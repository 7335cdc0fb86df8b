package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Nachricht Certificate: die Zertifikatskette der Gegenstelle, im Format von TLS 1.2 (Liste von
 * Zertifikaten) oder TLS 1.3 (Request Context und Extensions je Zertifikat).
 */
class TlsCertificate extends TlsHandshakeMessage {

    private byte[] requestContext;
    private List<X509Certificate> certificates = new ArrayList<>();

    /**
     * Constructor, parst die Certificate Nachricht.
     *
     * @param data                byte[], Inhalt der Nachricht ohne Header
     * @param isClientAuthEnabled boolean, true wenn die Nachricht die Kette eines Clients ist; ein
     *                            Client darf eine leere Liste senden, ein Server nicht
     * @throws TlsException bei fehlerhafter Nachricht
     */
    public TlsCertificate(byte[] data, boolean isClientAuthEnabled) throws TlsException {
        // The first three bytes are read below to tell TLS 1.2 from TLS 1.3, so shorter input is
        // rejected before any parsing.
        if (data == null || data.length < 3) {
            throw new TlsException("EOF when reading TLS certificate.");
        }
        // TLS 1.2 starts with the 3-byte list length; TLS 1.3 puts the request context in front.
        boolean tls13 = ((data[0] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[2] & 0xff) != data.length - 3;
        TlsMessageReader in = new TlsMessageReader(data, "certificate");
        this.requestContext = tls13 ? in.readVector(1) : null;
        // The list gets its own reader, so no certificate entry can run past the list length.
        TlsMessageReader list = new TlsMessageReader(in.readVector(3), "certificate list");
        // Bytes left after the list make the message invalid.
        in.requireEnd();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            while (list.remaining() > 0) {
                byte[] der = list.readVector(3);
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
                if (tls13) {
                    // In TLS 1.3 every certificate is followed by its extensions with a 2-byte
                    // length; they are read and dropped.
                    list.readVector(2);
                }
            }
        } catch (CertificateException e) {
            // 42 is the TLS bad_certificate alert.
            throw new TlsException(42, "Could not parse certificate in TLS certificate message: " + e.getMessage());
        }
        // An empty list is accepted only from a client, which may decline to authenticate; 50 is
        // the decode_error alert.
        if (certificates.isEmpty() && !isClientAuthEnabled) {
            throw new TlsException(50, "Empty certificate list in TLS certificate message.");
        }
    }

    public byte[] getRequestContext() {
        return requestContext;
    }

    /**
     * Die Kette, das Zertifikat der Gegenstelle zuerst.
     */
    public List<X509Certificate> getCertificates() {
        return certificates;
    }
}
