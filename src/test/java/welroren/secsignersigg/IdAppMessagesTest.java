/*
 * Round-trips each listed message type through its ASN.1 encoding. A supplier builds a fresh
 * instance, AsnMessageSamples.fill gives it sample values, and its encoded bytes are parsed and
 * decoded into a second instance from the same supplier, which must match field by field. Because
 * both come from the same supplier, the decoding target starts from the same constructor
 * arguments. The session list needs a prepared session, built from a sequence holding the integer
 * ten.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class IdAppMessagesTest
{
	@Test
	void messagesComeBackFromTheirEncoding() throws Exception
	{
		ASNSequence session = new ASNSequence(true);
		session.add(new ASNInteger(BigInteger.TEN));
		List<Supplier<SecSignBaseMessage>> makers = List.of(
			() -> new AcknowledgementStMessage(11, 1), () -> new ConfirmationStMessage(12, 1),
			() -> new NotificationStMessage(13, 1), () -> new ReadOnlyStMessage(14, 1), () -> new StatusStMessage(15, 1),
			() -> new LocaleLanguageMessage(16, 1), DeviceIdHashMessage::new, () -> new VersionNumberMessage(17, 1),
			() -> new RestorationCodeMessage(18, null), () -> new UserProfileInfo(19),
			() -> new OpenPortalSessionIds(0, null), () -> new EncryptedShareResult(0, null),
			() -> new SecSignIdSessionList(0, new SecSignIdSession[] { new SecSignIdSession(session) }),
			() -> new PortalSessionInfo(20, new AuthSession(5)));
		for (Supplier<SecSignBaseMessage> maker : makers)
		{
			SecSignBaseMessage message = AsnMessageSamples.fill(maker.get(), SecSignBaseMessage.class);
			SecSignBaseMessage back = maker.get();
			back.decode((ASNSequence) AsnParser.parse(message.encode().getEncoded()));
			AsnMessageSamples.assertSame(message, back, SecSignBaseMessage.class);
		}
	}
}
