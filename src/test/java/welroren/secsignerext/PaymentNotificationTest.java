package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class PaymentNotificationTest
{
	/** A received payment is announced with what was bought, in the reader's language, with a link to the transactions. */
	@Test
	void paymentReceivedTexts()
	{
		// Both texts come from the transaction type and are localised per call.
		StripeTransactionNotification n = new StripeTransactionNotification(1L, 7L, StripeTransactionNotification.TransactionType.SIGNATURE_CONTINGENT);
		EmailAssetStore store = new EmailAssetStore();
		assertEquals("A payment has been received: signature contingent", n.buildText(Locale.ENGLISH, store).toString());
		NotificationMessage mail = n.buildMessage(Locale.GERMAN, store).get();
		assertEquals("Zahlung eingegangen", mail.getTitle());
		assertEquals("Eine Zahlung ist eingegangen: Signaturkontingent", mail.getBody());
		// Keys are matched regardless of case.
		assertEquals(StripeTransactionNotification.TransactionType.SIGNATURE_CONTINGENT, StripeTransactionNotification.TransactionType.fromKey("Signature_Contingent"));
	}
}
