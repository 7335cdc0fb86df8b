package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that hands out record-layer payloads one record at a time. A null record from the
 * layer marks end of stream, and every later read returns -1.
 */
class TlsInputStream extends InputStream {

    private TlsRecordLayer recordLayer;//Protokoll Schicht
    private boolean endOfStream;
    private byte[] buffer;//Daten mit dem der Stream gefuellt wird
    private int position;//Position des Streams

    /**
     * Constructor für Input Stream, der die Daten aus dem RecordLayer liest
     *
     * @param recordLayer the corresponding TLS record layer
     */
    public TlsInputStream(TlsRecordLayer recordLayer) {
        this.recordLayer = recordLayer;
        this.position = 0;
        this.buffer = new byte[0];
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    /**
     * Liest den naechstes Byte
     *
     * @return int Das nächste Byte aus dem Puffer oder ein neuer Puffer von der Record Layer
     * @throws IOException
     */
    @Override
    public synchronized int read() throws IOException {
        if (endOfStream) {
            return -1;
        }
        try {
            // Wenn nicht genügend Bytes im Puffer enthalten sind, werden neue Daten in den Puffer gelesen.
            while (position >= this.buffer.length) {
                // An empty record leaves position at 0 and buffer.length at 0. read() then reads
                // the next record, and the bulk read returns 0, not -1.
                this.buffer = this.recordLayer.readRecord();
                this.position = 0;
                if (this.buffer == null) {
                    // record layer has reached end of stream.
                    this.endOfStream = true;
                    return -1;
                }
            }
        } catch (TlsException e) {
            throw new IOException("TLS: " + e.getMessage(), e);
        }
        // erhoeht position um ein Byte
        return this.buffer[this.position++] & 0xff;
    }

    /**
     * Liest höchstens len Bytes aus dem Puffer
     *
     * @param b   Puffer der gefuellt werden muss
     * @param off Startposition des Arrays
     * @param len Anzahl der Bytes, die in das Array geschrieben werden sollen
     * @return int, Anzahl der gelesenen Bytes
     * @throws IOException
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (endOfStream) {
            return -1;
        }
        try {

            if (position >= buffer.length) {
                // Puffer komplett abgearbeitet, neuen Puffer anfordern.
                buffer = recordLayer.readRecord();
                position = 0;
                if (buffer == null) {
                    // fertig, feof erreicht.
                    endOfStream = true;
                    return -1;
                }
            }
        } catch (TlsException e) {
            throw new IOException("TLS input stream read failed: " + e.getMessage(), e);
        }
        // A read never spans records, so it may return fewer than len bytes even if more data
        // follows.
        int n = Math.min(len, buffer.length - position);
        System.arraycopy(buffer, position, b, off, n);
        position += n;
        return n;
    }

}
