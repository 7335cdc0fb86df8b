package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PublicKey;
import java.security.Signature;

import org.junit.jupiter.api.Test;

import stubs.gematik.ConnectorStandIn;

/**
 * A card in a terminal of a gematik connector (over the connector stand-in): PIN at the
 * terminal, signing data and documents.
 */
class ConnectorCardTest
{
	@Test
	void signsAfterPinAtTerminal() throws Exception
	{
		ConnectorStandIn connector = new ConnectorStandIn("C.QES");
		connector.addCard("h1", "HBA", "123456");
		ConnectorCard card = new ConnectorCard(new CardInfo("h1", "HBA", "80276001", "T1", 1, connector));
		byte[] hash = new Digest().finish();
		// signing needs the PIN verified at the terminal
		assertThrows(ConfigException.class, () -> card.signData(hash));
		// A wrong PIN at the terminal fails and leaves the card unverified.
		connector.typeAtTerminal("000000");
		assertThrows(ConfigException.class, () -> card.verifyAuthPinSecure(null));
		assertFalse(card.isPinVerified());
		connector.typeAtTerminal("123456");
		assertTrue(card.verifyAuthPinSecure(null));

		PublicKey qes = new CardCertificate(card.getSigCertificate()).getCertificate().getPublicKey();
		// NONEwithECDSA checks the hash as given, because signData signs the hash itself.
		Signature s = Signature.getInstance("NONEwithECDSA");
		s.initVerify(qes);
		s.update(hash);
		assertTrue(s.verify(card.signData(hash)));

		DocumentToSign doc = new DocumentToSign("a.pdf", "%PDF-1.7".getBytes());
		// The PIN typed here serves one signing only; the second signDocuments below fails without
		// a new one.
		connector.typeAtTerminal("123456");
		card.signDocuments(new DocumentToSign[] { doc });
		// A document's signature is over its content with SHA-256, not over a given hash.
		s = Signature.getInstance("SHA256withECDSA");
		s.initVerify(qes);
		s.update(doc.getContent());
		assertTrue(s.verify(doc.getSignature()));
		// a qualified signature needs the full document and the PIN at the terminal
		assertThrows(ConfigException.class, () -> card.sign(hash, null, null, false, "123456".getBytes()));
		assertThrows(ConfigException.class, () -> card.signDocuments(new DocumentToSign[] { doc }));
	}
}
