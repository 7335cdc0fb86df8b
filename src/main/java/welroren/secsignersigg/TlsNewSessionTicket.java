/*
 * Holds a TLS 1.3 new_session_ticket. One constructor takes the values directly, while the other
 * parses a received message body into them, and encode writes the fields back with a handshake
 * header. Parsing moves a single position index through lifetime, age add, nonce, ticket and
 * extensions, and checks each length against the remaining bytes before copying. It then rejects
 * any trailing bytes.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Nachricht für neue Sitzungstickets des Servers.
 */
class TlsNewSessionTicket extends TlsHandshakeMessage {
    /**
     * Both 32-bit fields are held in long, so unsigned values up to 4294967295 stay positive.
     */
    private long ticketLifetime;
    private long ticketAgeAdd;
    /**
     * The value -1 means no early_data extension was parsed; otherwise this is the unsigned 32-bit
     * limit from that extension.
     */
    private long maxEarlyDataSize = -1;
    /**
     * Stays null when a parsed message carries a zero-length nonce.
     */
    private byte[] ticketNonce;
    private byte[] ticket;

    /**
     * Constructor für TLS 1.3 Nachricht für neue Sitzungstickets des Servers.
     *
     * @param ticketLifetime   long[4], Lebensdauer des Tickets.
     * @param ticketAgeAdd     long[4]
     * @param ticketNonce      byte[]
     * @param ticket           byte[], das aktuelle Sitzungsticket.
     * @param maxEarlyDataSize long,maximale unterstuetzte early data groesse
     */
    public TlsNewSessionTicket(
            long ticketLifetime,
            long ticketAgeAdd,
            byte[] ticketNonce,
            byte[] ticket,
            long maxEarlyDataSize) {

        this.ticketLifetime = ticketLifetime;
        this.ticketAgeAdd = ticketAgeAdd;
        this.ticketNonce = ticketNonce;
        this.ticket = ticket;
        this.maxEarlyDataSize = maxEarlyDataSize;
    }

    /**
     * Constructor, um das Ticket zu parsen und daten zu erhalten
     *
     * @param data byte[], input daten array
     * @throws TlsException
     */
    public TlsNewSessionTicket(byte[] data) throws TlsException {

        // Parsed das TLS 1.3 new_session_ticket.
        if (data == null || data.length < 9) {
            // Nine bytes are the fixed part: 4 for lifetime, 4 for age add and 1 for the nonce
            // length.
            throw new TlsException("EOF when reading TLS 1.3 new_session_ticket.");
        }

        // This is a big-endian 32-bit read. Masking with 0xffL keeps each byte unsigned, so ff ff
        // ff ff gives 4294967295, not -1.
        this.ticketLifetime = ((data[0] & 0xffL) << 24) | ((data[1] & 0xffL) << 16) | ((data[2] & 0xffL) << 8) | (data[3] & 0xffL);
        this.ticketAgeAdd = ((data[4] & 0xffL) << 24) | ((data[5] & 0xffL) << 16) | ((data[6] & 0xffL) << 8) | (data[7] & 0xffL);

        int pos = 9;

        // Nonce Data-Array
        int ticketNonceLen = data[8] & 0xff;
        // The nonce must leave room for the 2-byte ticket length after it. For example, with 20
        // bytes of data the limit is 20 - 9 - 2 = 9, so nonces of up to 9 bytes pass.
        if (ticketNonceLen > data.length - pos - 2) {
            throw new TlsException("The length of the received TLS 1.3 ticket nonce " + ticketNonceLen + " exceeds message length.");
        }
        // With a length of zero, nothing is copied and pos stays at 9.
        if (ticketNonceLen > 0) {
            this.ticketNonce = new byte[ticketNonceLen];
            System.arraycopy(data, pos, ticketNonce, 0, ticketNonceLen);
            pos += ticketNonceLen;
        }

        // session ticket
        int sessionTicketLen = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
        // An empty ticket is rejected.
        if (sessionTicketLen < 1) {
            throw new TlsException("The length of the received TLS 1.3 session ticket is " + sessionTicketLen);
        }
        // This check leaves room for both the 2-byte ticket length before the ticket and the
        // 2-byte extensions length after it.
        if (sessionTicketLen > data.length - pos - 4) {
            throw new TlsException("The length of the received TLS 1.3 session ticket " + sessionTicketLen + " exceeds message length.");
        }
        this.ticket = new byte[sessionTicketLen];
        System.arraycopy(data, pos + 2, ticket, 0, sessionTicketLen);

        // Extensions
        pos = pos + 2 + sessionTicketLen;
        // These two bytes need no separate bounds check, because the ticket length check already
        // guaranteed that they exist.
        int extensionsLenLeft = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
        pos += 2;
        // Each pass consumes a 4-byte header plus its body. For example, an early_data extension
        // of length 4 takes 8 from the remaining count.
        while (extensionsLenLeft > 0) {
            if (pos + 4 > data.length) {
                throw new TlsException("EOF when reading extension header in TLS 1.3 new_session_ticket.");
            }
            int type = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
            int len = (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
            if (len > data.length - pos - 4) {
                throw new TlsException("Extension length " + len + " in TLS 1.3 new_session_ticket exceeds message length.");
            }
            if (type == TlsEncryptedExtensions.EXTENSION_TYPE_EARLY_DATA) {
                // An early_data extension must carry exactly a 4-byte big-endian maximum size.
                if (len != 4) {
                    throw new TlsException("Received early_data extension in TLS 1.3 new_session_ticket with length " + len);
                }
                this.maxEarlyDataSize = ((data[pos + 4] & 0xffL) << 24) | ((data[pos + 5] & 0xffL) << 16) | ((data[pos + 6] & 0xffL) << 8) | (data[pos + 7] & 0xffL);
            } else {
                Log.debug("Received unknown extension type in TLS 1.3 new_session_ticket: " + type);
            }
            pos = pos + len + 4;
            extensionsLenLeft -= (len + 4);
        }
        // Bytes left past the last extension make the message invalid, including the case where
        // the extensions count stops short of the message end.
        if (data.length > pos) {
            throw new TlsException("The received TLS 1.3 new_session_ticket contains " + (data.length - pos)
                    + " extra bytes after the extensions. new_session_ticket=" + FingerprintFormatter.format(data));
        }
    }

    public long getTicketLifetime() {
        return ticketLifetime;
    }
    public byte[] getTicket() {
        return ticket;
    }
    public byte[] getTicketNonce() {
        return ticketNonce;
    }
    public long getMaxEarlyDataSize (){
        return maxEarlyDataSize;
    }

    /**
     * Schreibt die Daten in das passende Format
     *
     * @param out OutputStream
     */
    public void encode(OutputStream out) throws IOException {

        out.write(4); // Kodiere TLS 1.3 new_session_ticket.

        // The body length excludes the type byte and this 3-byte field. For example, an 8-byte
        // nonce and a 32-byte ticket give 4+4+1+8+2+32+2 = 53.
        int newSesssionTicketLen = 4 + 4 + 1 + ticketNonce.length + 2 + ticket.length + 2;

        out.write(newSesssionTicketLen >> 16 & 0xff);
        out.write(newSesssionTicketLen >> 8 & 0xff);
        out.write(newSesssionTicketLen & 0xff);

        // Only the low 32 bits of each long are written, in big-endian order.
        out.write((int) (this.ticketLifetime >> 24 & 0xff));
        out.write((int) (this.ticketLifetime >> 16 & 0xff));
        out.write((int) (this.ticketLifetime >> 8 & 0xff));
        out.write((int) (this.ticketLifetime & 0xff));

        out.write((int) (this.ticketAgeAdd >> 24 & 0xff));
        out.write((int) (this.ticketAgeAdd >> 16 & 0xff));
        out.write((int) (this.ticketAgeAdd >> 8 & 0xff));
        out.write((int) (this.ticketAgeAdd & 0xff));

        // Only the low 8 bits of the nonce length are written, so the nonce must be at most 255
        // bytes. Both ticketNonce and ticket must be non-null for encode to reach its end.
        out.write(this.ticketNonce.length & 0xff);
        out.write(this.ticketNonce);

        int sessionTicketLen = this.ticket.length;
        // The two-byte ticket length keeps only the low 16 bits of the ticket size.
        out.write(sessionTicketLen >> 8 & 0xff);
        out.write(sessionTicketLen & 0xff);
        out.write(this.ticket);

        // codiere Extensions. Momentan ignorieren wir Extensions, also schreiben wir eine Extension-Länge von null
        int extLength = 0;
        out.write(extLength >> 8 & 0xff);
        out.write(extLength & 0xff);
    }
}
