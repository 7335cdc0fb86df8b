package welroren.secsignerext;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.Log;

/**
 * <p>A search of the card readers (javax.smartcardio; PC/SC unless the settings name another
 * terminal factory) for a card. The search remembers the readers it gave, so that it goes on
 * with the next reader when it is asked again.
 */
public class CardReaderSearch
{
	/** Code of the error that no card reader is found. */
	public static final int NO_READER = 605;

	/** Code of the error that no card is found in the readers. */
	public static final int NO_CARD = 606;

	private final SignSettings settings;

	/**
	 * This holds the names of readers already returned by findCard. It is never cleared, so one
	 * search object gives each reader at most once.
	 */
	private final Set<String> given = new HashSet<>();

	public CardReaderSearch(SignSettings settings)
	{
		this.settings = settings;
	}

	private TerminalFactory factory() throws ConfigException
	{
		String type = settings.getTerminalFactoryType();
		String provider = settings.getTerminalFactoryProvider();
		try
		{
			// With no type set, the platform's default factory is used. A provider is named only
			// together with a type.
			if (null == type)
			{
				return TerminalFactory.getDefault();
			}
			if (null == provider)
			{
				return TerminalFactory.getInstance(type, null);
			}
			// The provider class is created through its no-argument constructor. A missing class,
			// a failed constructor or a class that is no Provider all end as NO_READER.
			return TerminalFactory.getInstance(type, null, (Provider) Class.forName(provider).getDeclaredConstructor().newInstance());
		}
		catch (NoSuchAlgorithmException | ReflectiveOperationException | ClassCastException e)
		{
			throw new ConfigException(NO_READER, "The card readers of " + type + " cannot be reached: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the card readers attached
	 * @throws ConfigException if the readers cannot be listed
	 */
	public List<CardTerminal> getReaders() throws ConfigException
	{
		try
		{
			return factory().terminals().list();
		}
		catch (CardException e)
		{
			throw new ConfigException(NO_READER, "No card reader found: " + e.getMessage(), e);
		}
	}

	/**
	 * @return the number of card readers attached; 0 if they cannot be listed
	 */
	public int countReaders()
	{
		try
		{
			// Listing errors are logged at debug level and reported as 0. A caller cannot tell an
			// empty list from readers that cannot be reached.
			return getReaders().size();
		}
		catch (ConfigException e)
		{
			Log.debug(e.getMessage());
			return 0;
		}
	}

	/**
	 * @param skipReader a reader not to take, or null
	 * @return the next reader with a card that this search did not give yet
	 * @throws ConfigException {@link #NO_READER} if there is no reader, {@link #NO_CARD} if there
	 *                         is no further card
	 */
	public CardTerminal findCard(String skipReader) throws ConfigException
	{
		List<CardTerminal> readers = getReaders();
		if (readers.isEmpty())
		{
			throw new ConfigException(NO_READER, "No card reader found.");
		}
		for (CardTerminal reader : readers)
		{
			try
			{
				// The skipped reader and readers already given are passed over before
				// isCardPresent, so they are not asked again. A reader that throws is logged and
				// the loop goes on.
				if (!reader.getName().equals(skipReader) && !given.contains(reader.getName()) && reader.isCardPresent())
				{
					// The name is recorded before returning, so the next call moves on to the next
					// reader with a card.
					given.add(reader.getName());
					return reader;
				}
			}
			catch (CardException e)
			{
				Log.warn("Cannot ask the card reader " + reader.getName() + ": " + e.getMessage());
			}
		}
		// This is reached when every reader is empty, skipped, already given or could not be
		// asked.
		throw new ConfigException(NO_CARD, "No card found in the card readers.");
	}
}
