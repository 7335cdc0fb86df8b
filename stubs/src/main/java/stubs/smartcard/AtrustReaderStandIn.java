/*
 * Stand-in for a PC/SC card reader with an A-Trust signature card in it, which cannot be had
 * here: a javax.smartcardio terminal factory (type AtrustStandIn, of this security provider)
 * listing one reader, "A-Trust stand-in reader", holding an AtrustCardStandIn. The card's
 * signature PIN is the system property atrust.standin.pin (default 123456), its authentication
 * PIN atrust.standin.authpin (default 1234). A card that was disconnected is taken out; the next
 * connect puts a new card (with new keys) into the reader. If the system property
 * atrust.standin.certificates names a directory, each new card's signature certificate is written
 * there (atrust-standin-&lt;serial&gt;.cer), e.g. into the directory of the certificates a signer
 * trusts.
 * The signer's settings reach it with cardreader.terminalfactory.type=AtrustStandIn and
 * cardreader.terminalfactory.provider=stubs.smartcard.AtrustReaderStandIn.
 */
package stubs.smartcard;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class AtrustReaderStandIn extends Provider
{
	private static final long serialVersionUID = 1L;

	/** The one reader, shared by all factories of the program. */
	private static final Reader READER = new Reader();

	public AtrustReaderStandIn()
	{
		super("AtrustStandIn", "1.0", "A-Trust card reader stand-in");
		put("TerminalFactory.AtrustStandIn", Factory.class.getName());
	}

	/**
	 * @return the card in the reader (put in if there is none)
	 */
	public static AtrustCardStandIn card() throws CardException
	{
		return READER.card();
	}

	/** The terminal factory of the provider. */
	public static final class Factory extends TerminalFactorySpi
	{
		public Factory(Object parameter)
		{
			// the factory takes no parameters
		}

		@Override
		protected CardTerminals engineTerminals()
		{
			return new CardTerminals()
			{
				@Override
				public List<CardTerminal> list(State state)
				{
					return state == State.CARD_ABSENT ? List.of() : List.of(READER);
				}

				@Override
				public boolean waitForChange(long timeout)
				{
					// Returns false at once. javax.smartcardio waits up to the time-out, and waits
					// with no limit for 0.
					return false;
				}
			};
		}
	}

	private static final class Reader extends CardTerminal
	{
		private AtrustCardStandIn card;

		private boolean connected;

		synchronized AtrustCardStandIn card() throws CardException
		{
			if (null == card || !connected)
			{
				try
				{
					card = new AtrustCardStandIn(System.getProperty("atrust.standin.pin", "123456"), System.getProperty("atrust.standin.authpin", "1234"))
					{
						@Override
						public synchronized void disconnect(boolean reset)
						{
							super.disconnect(reset);
							connected = false;
						}
					};
				}
				catch (GeneralSecurityException e)
				{
					throw new CardException("The stand-in card cannot be made: " + e.getMessage(), e);
				}
				connected = true;
				export(card);
			}
			return card;
		}

		private static void export(AtrustCardStandIn card) throws CardException
		{
			String directory = System.getProperty("atrust.standin.certificates");
			if (null != directory)
			{
				try
				{
					Files.write(Paths.get(directory, "atrust-standin-" + card.getSignCertificate().getSerialNumber() + ".cer"), card.getSignCertificate().getEncoded());
				}
				catch (IOException | CertificateEncodingException e)
				{
					throw new CardException("Cannot write the stand-in card's certificate: " + e.getMessage(), e);
				}
			}
		}

		@Override
		public String getName()
		{
			return "A-Trust stand-in reader";
		}

		@Override
		public Card connect(String protocol) throws CardException
		{
			return card();
		}

		@Override
		public boolean isCardPresent()
		{
			return true;
		}

		@Override
		public boolean waitForCardPresent(long timeout)
		{
			return true;
		}

		@Override
		public boolean waitForCardAbsent(long timeout)
		{
			// Returns false at once, whatever the time-out, since the card is never taken out.
			return false;
		}
	}
}
