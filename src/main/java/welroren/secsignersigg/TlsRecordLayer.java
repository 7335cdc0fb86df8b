package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Record layer of a TLS connection, usable as a Socket: the handshake, record protection and
 * alerts are done by the JDK's TLS engine (an SSLSocket), and this layer hands the application
 * data to {@link TlsInputStream} and {@link TlsOutputStream} one record payload at a time.
 */
class TlsRecordLayer extends Socket {

    /**
     * Maximal length of a TLS plaintext record.
     */
    static final int MAX_RECORD_LENGTH = 16384;

    private final SSLSocket socket;
    private final InputStream in;
    private final OutputStream out;
    private TlsInputStream inputStream;
    private TlsOutputStream outputStream;
    private boolean closed;

    /**
     * Constructor, führt den Handshake auf dem Socket aus.
     *
     * @param socket SSLSocket, verbundener TLS-Socket (Client- oder Server-Seite)
     * @throws IOException wenn der Handshake fehlschlägt
     */
    public TlsRecordLayer(SSLSocket socket) throws IOException {
        this.socket = socket;
        // The handshake runs here, so a failed handshake shows up in the constructor and not at
        // the first read. The streams are taken only after it succeeds.
        socket.startHandshake();
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    /**
     * Liest die Nutzdaten des nächsten Records.
     *
     * @return byte[], die Daten; null wenn die Gegenstelle die Verbindung geschlossen hat
     * @throws TlsException bei einem Lese- oder Protokollfehler
     */
    public byte[] readRecord() throws TlsException {
        // One read returns what the SSLSocket stream hands out, up to 16384 bytes. Because len is
        // positive, n is at least 1 unless the stream has ended.
        byte[] buffer = new byte[MAX_RECORD_LENGTH];
        try {
            int n = in.read(buffer, 0, buffer.length);
            if (n < 0) {
                return null;
            }
            byte[] record = new byte[n];
            // Copied to the exact length, so callers can treat record.length as the data length.
            System.arraycopy(buffer, 0, record, 0, n);
            return record;
        } catch (IOException e) {
            throw new TlsException("Could not read TLS record: " + e.getMessage(), e);
        }
    }

    /**
     * Schreibt die Daten in Records von höchstens {@link #MAX_RECORD_LENGTH} Bytes.
     *
     * @param data byte[], die zu schreibenden Nutzdaten
     * @throws TlsException bei einem Schreibfehler oder geschlossener Verbindung
     */
    public void writeRecord(byte[] data) throws TlsException {
        // closed is set only by close(boolean); later writes fail here instead of on the socket.
        if (closed) {
            throw new TlsException("TLS connection is closed.");
        }
        try {
            // Example: 40000 bytes are written as 16384, 16384 and 7232.
            for (int off = 0; off < data.length; off += MAX_RECORD_LENGTH) {
                out.write(data, off, Math.min(MAX_RECORD_LENGTH, data.length - off));
            }
            // Flushed once, after all chunks.
            out.flush();
        } catch (IOException e) {
            throw new TlsException("Could not write TLS record: " + e.getMessage(), e);
        }
    }

    /**
     * Schließt die Verbindung.
     *
     * @param abortive boolean, true: ohne close_notify abbrechen (Reset), false: close_notify senden
     * @throws IOException beim Schließen
     */
    public void close(boolean abortive) throws IOException {
        // A second close does nothing.
        if (closed) {
            return;
        }
        closed = true;
        if (abortive) {
            // A linger time of 0 makes the TCP close a reset.
            socket.setSoLinger(true, 0);
        }
        socket.close();
    }

    /**
     * Der Common Name aus dem Zertifikat der Gegenstelle, oder null wenn sie keines vorgelegt hat.
     */
    public String getPeerIdentifier() {
        try {
            // getPeerCertificates throws SSLPeerUnverifiedException when the peer was not
            // authenticated; that case returns null below.
            Certificate[] chain = socket.getSession().getPeerCertificates();
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
                return null;
            }
            LdapName name = new LdapName(((X509Certificate) chain[0]).getSubjectX500Principal().getName());
            // LdapName puts the rightmost RDN of the name string at index 0. With several CNs, the
            // rightmost one in the string is returned.
            for (Rdn rdn : name.getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
            return null;
        } catch (SSLPeerUnverifiedException | InvalidNameException e) {
            return null;
        }
    }

    /**
     * Created once and reused; synchronized so that concurrent callers get the same stream.
     */
    @Override
    public synchronized InputStream getInputStream() {
        if (inputStream == null) {
            inputStream = new TlsInputStream(this);
        }
        return inputStream;
    }

    /**
     * Created once and reused; synchronized so that concurrent callers get the same stream.
     */
    @Override
    public synchronized OutputStream getOutputStream() {
        if (outputStream == null) {
            outputStream = new TlsOutputStream(this);
        }
        return outputStream;
    }

    @Override
    public void close() throws IOException {
        // A plain close is never abortive.
        close(false);
    }

    @Override
    public boolean isClosed() {
        // The connection counts as closed if this layer or the underlying socket was closed.
        return closed || socket.isClosed();
    }

    @Override
    public boolean isConnected() {
        return socket.isConnected();
    }

    @Override
    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    @Override
    public int getPort() {
        return socket.getPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    @Override
    public void setSoTimeout(int timeout) throws SocketException {
        // The timeout applies to the SSLSocket reads, so a timeout reaches readRecord as an
        // IOException and becomes a TlsException there.
        socket.setSoTimeout(timeout);
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }
}
