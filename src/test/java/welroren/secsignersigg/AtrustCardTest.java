/*
 * Drives an AtrustCard through a CardReader that holds a card built with a signature PIN and an
 * authentication PIN, and checks each signature against the public key of the matching
 * certificate. The first test signs three ways: with PIN bytes, with a prompt callback after
 * digits are queued at the pin pad, and after a pin-pad PIN change. The second covers PIN length,
 * which key each PIN unlocks, and the retry counter running down until the PIN is blocked.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PublicKey;
import java.security.Signature;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import stubs.smartcard.AtrustCardStandIn;

/**
 * Signing, PIN verification and PIN change with an A-Trust card (over the card stand-in in a
 * reader with PIN pad).
 */
class AtrustCardTest
{
	/**
	 * Uses NONEwithECDSA, so the given hash bytes are verified as they are and are not hashed a
	 * second time, as for a card that signs a ready-made hash.
	 */
	static boolean verifies(PublicKey key, byte[] hash, byte[] signature) throws Exception
	{
		Signature s = Signature.getInstance("NONEwithECDSA");
		s.initVerify(key);
		s.update(hash);
		return s.verify(signature);
	}

	@Test
	void signsWithPinAndAtPinPad() throws Exception
	{
		AtrustCardStandIn inserted = new AtrustCardStandIn("123456", "1234");
		AtrustCard card = new AtrustCard(new CardReader(inserted));
		byte[] hash = new Digest("SHA-1").finish();
		assertArrayEquals(inserted.getSignCertificate().getEncoded(), card.getSigCertificate());
		PublicKey key = new X509Cert(card.getSigCertificate()).getCertificate().getPublicKey();
		assertTrue(verifies(key, hash, card.sign(hash, null, null, false, "123456".getBytes())));

		AtomicInteger prompts = new AtomicInteger();
		// The entry is queued before sign runs; the callback stands where the PIN bytes went and
		// is counted, and exactly one prompt is expected.
		inserted.typeAtPinPad("123456");
		assertTrue(verifies(key, hash, card.sign(hash, null, null, false, prompts::incrementAndGet)));
		assertEquals(1, prompts.get());

		// Two entries are queued: the current PIN first, then the new seven-digit one.
		// changePinSecure reads them in that order.
		inserted.typeAtPinPad("123456", "6543210");
		card.changePinSecure();
		assertTrue(verifies(key, hash, card.sign(hash, null, null, false, "6543210".getBytes())));
	}

	@Test
	void pinRulesAndBlocking() throws Exception
	{
		AtrustCardStandIn inserted = new AtrustCardStandIn("123456", "1234");
		AtrustCard card = new AtrustCard(new CardReader(inserted));
		// too short: refused before the card is asked
		assertThrows(ConfigException.class, () -> card.verifyPin("123".getBytes()));
		// the authentication key needs the authentication PIN
		assertThrows(ValidationException.class, () -> card.signData(new byte[20]));
		assertFalse(card.isPinVerified());
		card.verifyAuthPin("1234".getBytes());
		assertTrue(card.isPinVerified());
		assertTrue(verifies(inserted.getAuthCertificate().getPublicKey(), new byte[20], card.signData(new byte[20])));

		// After this first wrong PIN the message reports 2 tries left, so the third wrong PIN
		// below blocks it.
		assertEquals("Wrong PIN, 2 tries left.", assertThrows(ConfigException.class, () -> card.verifyPin("000000".getBytes())).getMessage());
		assertThrows(ConfigException.class, () -> card.verifyPin("000000".getBytes()));
		assertThrows(ConfigException.class, () -> card.verifyPin("000000".getBytes()));
		// Once blocked, even the right PIN is refused, with a different message.
		assertEquals("The PIN is blocked.", assertThrows(ConfigException.class, () -> card.verifyPin("123456".getBytes())).getMessage());
		assertThrows(ConfigException.class, () -> card.signData(new byte[121]));
	}
}
