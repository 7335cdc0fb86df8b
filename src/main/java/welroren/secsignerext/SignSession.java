package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.bouncycastle.cert.X509AttributeCertificateHolder;

import welroren.cryptolib.SoftKey;
import welroren.secsignersigg.AtrustCard;
import welroren.secsignersigg.CardInfo;
import welroren.secsignersigg.CardReader;
import welroren.secsignersigg.Certificate;
import welroren.secsignersigg.ConfigException;
import welroren.secsignersigg.DialogFactory;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.SignUnit;
import welroren.secsignersigg.ValidationException;

/**
 * <p>The signature dialog's session: its settings and dialogs, and the sign units the user has
 * authenticated with so far (cards found in the readers, an unlocked soft key), with the
 * attribute certificates the signatures are to carry.
 */
public class SignSession
{
	private final SignSettings settings;

	private final DialogFactory dialogs;

	private final String dataPath;

	/**
	 * Compound steps such as streaming, removeIf, or add followed by size must hold this list's
	 * lock, which is why those blocks synchronize on units.
	 */
	private final List<SignUnitData> units = Collections.synchronizedList(new ArrayList<>());

	private final List<byte[]> attributeCertificates = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Null until first asked; counted only once, so a reader attached later is not seen by
	 * hasMoreReaders.
	 */
	private Integer readerCount;

	/**
	 * @param dataPath the directory of the user's data (soft key data, attribute certificates)
	 */
	public SignSession(SignSettings settings, DialogFactory dialogs, String dataPath)
	{
		this.settings = settings;
		this.dialogs = dialogs;
		// Ensures the trailing separator so file names can be appended directly, e.g. "/data"
		// becomes "/data/" where the separator is "/".
		this.dataPath = dataPath.endsWith(File.separator) ? dataPath : dataPath + File.separator;
	}

	public SignSettings getSettings()
	{
		return settings;
	}

	public DialogFactory getDialogs()
	{
		return dialogs;
	}

	/**
	 * @return the directory of the user's data, ending with the separator
	 */
	public String getDataPath()
	{
		return dataPath;
	}

	/**
	 * @return whether more than one card reader is attached (counted once)
	 */
	public synchronized boolean hasMoreReaders()
	{
		// The method is synchronized so that concurrent first calls count the readers only once.
		if (null == readerCount)
		{
			readerCount = new CardReaderSearch(settings).countReaders();
		}
		return readerCount > 1;
	}

	/**
	 * @return whether a card has been found and connected (a further search is not needed)
	 */
	public boolean isAuthenticated()
	{
		synchronized (units)
		{
			// Only card units count; an unlocked soft key alone does not make the session
			// authenticated.
			return units.stream().anyMatch(unit -> unit instanceof CardSignUnit);
		}
	}

	public SignUnit[] getSignUnits()
	{
		return units.toArray(new SignUnit[0]);
	}

	/**
	 * Releases and drops the card units; an unlocked soft key stays.
	 */
	public void resetCards()
	{
		synchronized (units)
		{
			// Each card is released before it is dropped, so no connection is left open once the
			// unit is gone.
			units.removeIf(unit ->
			{
				if (unit instanceof CardSignUnit)
				{
					unit.release();
					return true;
				}
				return false;
			});
		}
	}

	/**
	 * Searches the readers for a card and adds it as a sign unit. If the listener also provides
	 * the places of units, the unit is shown there.
	 *
	 * @param retry      whether another reader than the one given is wanted
	 * @param readerName the reader of the card found before, or null
	 * @throws IOException     if the card cannot be reached
	 * @throws ConfigException {@link CardReaderSearch#NO_READER}, {@link CardReaderSearch#NO_CARD},
	 *                         or the card is not supported
	 */
	public void searchCards(CardReaderSearch search, boolean retry, String readerName, SignUnitListener listener) throws IOException, ConfigException
	{
		// Progress rises through 1, 4, 6, 8 and 9 as the search, connect, card check, unit
		// creation and display finish.
		listener.showCardSearchProgress(1);
		// Only a retry passes the earlier reader on; otherwise any reader may be used.
		CardTerminal reader = search.findCard(retry ? readerName : null);
		listener.showCardSearchProgress(4);
		Card card;
		try
		{
			// "*" lets javax.smartcardio connect with any protocol the card offers.
			card = reader.connect("*");
		}
		catch (CardException e)
		{
			throw new IOException("Cannot connect to the card in " + reader.getName() + ": " + e.getMessage(), e);
		}
		listener.showCardSearchProgress(6);
		AtrustCard atrust;
		try
		{
			atrust = new AtrustCard(new CardReader(card));
		}
		catch (ValidationException | ConfigException e)
		{
			// An unsupported card is reported with NO_CARD's code, so callers handle it like an
			// empty reader.
			throw new ConfigException(CardReaderSearch.NO_CARD, "The card in " + reader.getName() + " is not supported: " + e.getMessage(), e);
		}
		CardSignUnit unit = new CardSignUnit(atrust, new CardInfo(null, atrust.getDescription(), null, reader.getName(), 0, null), card);
		listener.onStatus(1, unit.getSignatureCertificate().getSerialNumber().toString(16));
		listener.showCardSearchProgress(8);
		// The index is taken under the same lock as the add, so it is this unit's position even
		// with concurrent adds.
		int index = add(unit);
		if (listener instanceof SignUnitProvider)
		{
			show((SignUnitProvider) listener, index);
		}
		listener.showCardSearchProgress(9);
	}

	private int add(SignUnitData unit)
	{
		synchronized (units)
		{
			units.add(unit);
			return units.size() - 1;
		}
	}

	/**
	 * Puts each unit into its place (the place of its number) and shows the unit of the index, on
	 * the event thread.
	 */
	private void show(SignUnitProvider provider, int index)
	{
		// Snapshot taken before switching threads, so the event thread iterates a fixed array;
		// unit i goes to place i.
		SignUnitData[] placed = units.toArray(new SignUnitData[0]);
		Runnable place = () ->
		{
			for (int i = 0; i < placed.length; i++)
			{
				provider.getSignUnit(i).setSignUnit(placed[i]);
				provider.getSignUnitView(i).reload();
			}
			provider.showUnit(index);
		};
		// invokeAndWait cannot be called from the event thread itself, so the work runs directly
		// there.
		if (SwingUtilities.isEventDispatchThread())
		{
			place.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(place);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			Log.error(e.getCause(), "Cannot show the sign unit");
		}
	}

	/**
	 * Unlocks the soft key and makes it the session's soft key unit, shown at the provider's
	 * first place.
	 *
	 * @throws GeneralSecurityException for a wrong password or a key that cannot be read
	 */
	public void setSoftKey(SoftKey key, String password, SignUnitProvider provider) throws GeneralSecurityException
	{
		PrivateKey privateKey = key.unlock(password);
		byte[][] chainDer = key.getCertificateChain(password);
		List<Certificate> chain = new ArrayList<>();
		// A null chain counts as empty and null entries are skipped.
		for (byte[] der : null == chainDer ? new byte[0][] : chainDer)
		{
			if (null != der)
			{
				chain.add(new Certificate(der));
			}
		}
		// The shown name is the CN of the first certificate, or null without any certificate.
		String name = chain.isEmpty() ? null : chain.get(0).getSubject().getAttribute("CN");
		SoftKeySignUnit unit = new SoftKeySignUnit(privateKey, chain.toArray(new Certificate[0]), name);
		synchronized (units)
		{
			// Keeps at most one soft key unit: a previously unlocked soft key is replaced.
			units.removeIf(known -> known instanceof SoftKeySignUnit);
		}
		show(provider, add(unit));
	}

	/**
	 * Adds an attribute certificate (RFC 5755) for the signatures to carry.
	 *
	 * @throws IOException if the bytes are no attribute certificate
	 */
	public void addAttributeCertificate(byte[] der) throws IOException
	{
		// Parsed only to reject bytes that are no attribute certificate before they are stored;
		// the holder is discarded.
		new X509AttributeCertificateHolder(der);
		attributeCertificates.add(der);
	}

	public List<byte[]> getAttributeCertificates()
	{
		// A copy, so callers cannot change the session's list.
		return new ArrayList<>(attributeCertificates);
	}

	/**
	 * Lets the user choose a file.
	 *
	 * @param extensions the file extensions offered, separated by ";"
	 * @param directory  the directory to start in, or null for the data directory
	 * @return the file, or null if the user cancelled
	 */
	public FileChoice chooseFile(String extensions, String directory, String title)
	{
		JFileChooser chooser = new JFileChooser(null == directory ? dataPath : directory);
		chooser.setDialogTitle(title);
		// Spaces around ";" are trimmed, e.g. "pdf ; p7m" gives pdf and p7m; the whole string also
		// serves as the filter's description.
		String[] types = extensions.split("\\s*;\\s*");
		chooser.setFileFilter(new FileNameExtensionFilter(extensions, types));
		return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION ? new FileChoice(chooser.getSelectedFile()) : null;
	}
}
