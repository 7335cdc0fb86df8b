package welroren.secsignersigg;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * KLasse fuer TLS Stream Exception
 */
public class TlsStreamException extends TlsException {

    private byte[] bytes;
    private String text;
    /**
     * Streams attached after construction, so a handler can reach the connection this failure
     * belongs to.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     *
     *Konstructor für TlsStreamException.
     * @param bytes byte[], Daten-Array
     * @param text  String, text
     */
    public TlsStreamException(byte[] bytes, String text) {
        // The message is null, so getMessage() returns null. The details are carried in bytes and
        // text instead.
        super(null);
        this.bytes = bytes;
        this.text = text;
    }

    /**
     * gibt daten zurueck
     * @return byte[]
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * gibt den text zurueck
     * @return String
     */
    public String getText() {
        return text;
    }

    /**
     * nimmt ein input stream zu variable
     * @param inputStream InputStream
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * gibt den input stream zurueck
     * @return InputStream
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * nimmt ein OutputStream seiner Variable auf
     * @param outputStream OutputStream
     */
    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    /**
     * gibt den output stream zurueck
     * @return OutputStream
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }
}
