package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * TLS 1.3 handshake messages written by encode and read back through TlsHandshakeMessage.parse.
 */
class TlsMessagesTest
{
	/** Encodes the message and parses its body by the type byte of its header. */
	static TlsHandshakeMessage roundTrip(byte[] encoded, int length) throws TlsException
	{
		assertEquals(length, (encoded[1] & 0xff) << 16 | (encoded[2] & 0xff) << 8 | encoded[3] & 0xff);
		return TlsHandshakeMessage.parse(encoded[0], Arrays.copyOfRange(encoded, 4, encoded.length), false, false, null);
	}

	@Test
	void encodedMessagesParseBack() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new TlsEncryptedExtensions("a.de", "h2".getBytes()).encode(out);
		assertEquals(4 + 2 + 13 + 9, out.size());
		TlsEncryptedExtensions ee = (TlsEncryptedExtensions) roundTrip(out.toByteArray(), out.size() - 4);
		ByteArrayOutputStream again = new ByteArrayOutputStream();
		ee.encode(again);
		// the name comes back; the ALPN is not parsed, so the second encoding has only the name
		assertEquals(4 + 2 + 13, again.size());

		out.reset();
		new TlsNewSessionTicket(0x80000001L, 7, new byte[8], new byte[32], -1).encode(out);
		TlsNewSessionTicket t = (TlsNewSessionTicket) roundTrip(out.toByteArray(), 53);
		assertEquals(0x80000001L, t.getTicketLifetime());
		assertEquals(32, t.getTicket().length);
		assertEquals(-1, t.getMaxEarlyDataSize());

		out.reset();
		new TlsFinished(new byte[] { 1, 2, 3 }).encode(out);
		assertArrayEquals(new byte[] { 1, 2, 3 }, ((TlsFinished) roundTrip(out.toByteArray(), 3)).getVerifyData());
	}

	@Test
	void earlyDataAndFaults() throws Exception
	{
		// ticket with nonce 1 byte, ticket 1 byte and an early_data extension of 4 bytes
		byte[] ticket = { 0, 0, 0, 1, 0, 0, 0, 2, 1, 9, 0, 1, 5, 0, 8, 0, 0x2a, 0, 4, 0, 0, 0x40, 0 };
		assertEquals(0x4000, ((TlsNewSessionTicket) TlsHandshakeMessage.parse(4, ticket, false, false, null)).getMaxEarlyDataSize());
		assertThrows(TlsException.class, () -> TlsHandshakeMessage.parse(4, Arrays.copyOf(ticket, 24), false, false, null));
		assertThrows(TlsException.class, () -> TlsHandshakeMessage.parse(-2, new byte[0], false, false, null));
		assertThrows(TlsException.class, () -> TlsHandshakeMessage.parse(8, new byte[] { 0, 9, 0, 0 }, false, false, null));
		assertThrows(TlsException.class, () -> TlsHandshakeMessage.getMinorVersion(new byte[] { 2, 0 }));
		// a server never receives a server key exchange
		TlsException e = assertThrows(TlsException.class, () -> TlsHandshakeMessage.parse(12, new byte[] { 3, 0, 23 }, true, false, null));
		assertEquals(10, e.getAlertCode());
		// the client key exchange's length prefix follows the suite: 1 byte for ECDHE, 2 for RSA
		byte[] point = { 2, 4, 7 };
		assertEquals(2, ((TlsClientKeyExchange) TlsHandshakeMessage.parse(16, point, true, false, new TlsContext(3, 0xc02f))).getExchangeKeys().length);
		assertThrows(TlsException.class, () -> TlsHandshakeMessage.parse(16, point, true, false, new TlsContext(3, 0x009c)));
	}
}
