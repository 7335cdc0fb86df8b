package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream where every write call becomes its own record-layer write, with no buffering.
 */
class TlsOutputStream extends OutputStream {

    private TlsRecordLayer recordLayer;
    private boolean closed;

    /**
     * Constructor, Ein Object von dieser Klasse verwendet die Record Layer um Array und Byte zu schreiben
     *
     * @param recordLayer TlsRecordLayer
     */
    public TlsOutputStream(TlsRecordLayer recordLayer) {

        this.recordLayer = recordLayer;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Schreibt die unteren 8 Bit des übergebenen Int als ein Byte
     *
     * @param b int, zu schreibende Byte
     * @throws IOException fehler beim Input/Output
     */
    @Override
    public void write(int b) throws IOException {
        // Die unteren 8 Bit des int als Byte übernehmen
        byte[] bytes = new byte[1];
        bytes[0] = (byte) (b & 0xff);
        try {
            this.recordLayer.writeRecord(bytes);
        } catch (TlsException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    /**
     * Schreibt ein byte array von Bytes.
     * @param in byte[], Array von den zu schreibenden Bytes
     * @param offset int, Offset der schreibenden Bytes in b im Array
     * @param length int anzahl der Bytes zum schreiben
     * @throws IOException  Fehler beim Input/Output
     */
    public void write(byte[] in, int offset, int length) throws IOException {
        // The record layer is given the whole array, so a slice is first copied into an array of
        // exactly that length.
        if (offset != 0 || length != in.length) {
            byte[] mouse = new byte[length];
            System.arraycopy(in, offset, mouse, 0, length);
            in = mouse;
        }
        try {
            recordLayer.writeRecord(in);
        } catch (TlsException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Schließt den Stream.
     */
    @Override
    public void close() throws IOException {
        // close(false) is passed to the record layer. Its meaning is defined there.
        closed = true;
        recordLayer.close(false);
    }
}
