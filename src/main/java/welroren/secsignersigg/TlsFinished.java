package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 *Nachricht Finished.<br>
 *Enthält die verify data der Gegenstelle.
 */
class TlsFinished extends TlsHandshakeMessage {

    //Daten-Array
    private byte[] verifyData;

    /**
     * Constructor
     * @param verifyData, byte[], uebergebene Daten-Array
     */
    public TlsFinished(byte[] verifyData) {
        this.verifyData = verifyData;
    }

    public byte[] getVerifyData() {
        return verifyData;
    }

    /**
     * Schreibt die Finished Nachricht inkl. Header
     * @param out        OutputStream
     * @throws IOException
     */
    public void encode(OutputStream out) throws IOException {
        out.write(20);//Handshake Type Finished = 20
        // The length is written in 3 bytes, so verifyData must be non-null. Only the low 24 bits
        // of its length are kept.
        int length = verifyData.length;
        out.write(length >> 16 & 0xff);
        out.write(length >> 8 & 0xff);
        out.write(length & 0xff);
        out.write(verifyData);
    }
}
