package welroren.secsignersigg;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import welroren.secsignerext.SignProcess;
import welroren.secsignerext.SignSession;
import welroren.secsignerext.SignUnitData;
import welroren.secsignerext.SignUnitListener;

/**
 * <p>Base of the signature processes of the desktop signer: the process belongs to a signature
 * manager (its options, session and dialogs) and a parent window, is run by the signature dialog,
 * and signs its records with the sign units the user chose, each unit in its own thread and with
 * its share of the records; each record is verified after signing.
 */
public abstract class AbstractSignatureProcess implements SignProcess
{
	/**
	 * Set once at construction; the process never replaces it.
	 */
	private final Window parentFrame;

	/**
	 * Null until attach is called; getSession, closeDialogs and sign dereference it, so they throw
	 * NullPointerException before that.
	 */
	private SignatureManager manager;

	/**
	 * Zero until setAuthMethod is called.
	 */
	private int authMethod;

	private boolean autoClose;

	protected AbstractSignatureProcess(Window parentFrame)
	{
		this.parentFrame = parentFrame;
	}

	/**
	 * Joins the process to the manager, whose options, session and dialogs it then uses.
	 *
	 * @throws ConfigException if there is no manager
	 */
	protected void attach(SignatureManager signatureManager) throws ConfigException
	{
		if (null == signatureManager)
		{
			throw new ConfigException("No signature manager given.");
		}
		this.manager = signatureManager;
	}

	public SignatureManager getManager()
	{
		return manager;
	}

	public Window getParentFrame()
	{
		return parentFrame;
	}

	/**
	 * @return whether the manager is closed when the process is reset
	 */
	public boolean isAutoClose()
	{
		return autoClose;
	}

	public void setAutoClose(boolean autoClose)
	{
		this.autoClose = autoClose;
	}

	/**
	 * Closes the signature dialogs of this process.
	 */
	protected void closeDialogs()
	{
		manager.getDialogFactory().closeSignDialogs(this);
	}

	@Override
	public SignSession getSession()
	{
		return manager.getSession();
	}

	@Override
	public int getAuthMethod()
	{
		return authMethod;
	}

	@Override
	public void setAuthMethod(int authMethod)
	{
		this.authMethod = authMethod;
	}

	public abstract SignatureRecord[] getRecords();

	public abstract int getRecordCount();

	public abstract void setCurrentIndex(int index);

	public abstract VerificationResult verify(boolean asWord, boolean validateCertsWithSignatureDate);

	/**
	 * Signs the records, each unit its records in its own thread.
	 */
	public abstract void signDocuments(SignUnitDocuments[] signUnits) throws ConfigException;

	/**
	 * Hands the records to the callback (encrypted if the process encrypts) and resets the process.
	 */
	public abstract void encryptAndStore() throws ConfigException;

	/**
	 * Saves the documents and signatures to their files.
	 */
	protected abstract void saveSignatures(Window parent);

	/**
	 * Resets the process for its next use.
	 */
	public abstract void reset();

	/**
	 * Ends the process without results.
	 */
	public abstract void autoClose();

	/**
	 * @return the text of the message id
	 */
	public abstract String getErrorMessage(int code);

	/**
	 * Shares the records among the units (in order, as evenly as they go), signs them and checks
	 * each record.
	 *
	 * @return per record its name and the report of its check
	 */
	@Override
	public String sign(SignUnit[] units, SignUnitListener listener) throws ConfigException
	{
		SignatureRecord[] records = getRecords();
		if (null == units || units.length == 0)
		{
			throw new ConfigException(2010, "No sign unit to sign with.");
		}
		List<SignUnitDocuments> shares = new ArrayList<>();
		List<byte[]> attributeCertificates = getSession().getAttributeCertificates();
		for (int i = 0; i < units.length; i++)
		{
			// Integer division shares the records in order: 5 records over 2 units give unit 0
			// records 0..1 and unit 1 records 2..4.
			int from = i * records.length / units.length;
			int to = (i + 1) * records.length / units.length;
			// With more units than records some ranges are empty: 2 records over 3 units give
			// ranges 0..0, 0..1 and 1..2, and the unit with the empty range gets no share.
			if (to > from)
			{
				SignatureRecord[] share = new SignatureRecord[to - from];
				System.arraycopy(records, from, share, 0, share.length);
				byte[] parameters = null;
				if (units[i] instanceof SignUnitData)
				{
					((SignUnitData) units[i]).clearCancel();
					parameters = ((SignUnitData) units[i]).getSignParameters();
				}
				shares.add(new SignUnitDocuments(units[i], share, parameters, attributeCertificates, listener));
			}
		}
		signDocuments(shares.toArray(new SignUnitDocuments[0]));
		StringBuilder report = new StringBuilder();
		String language = manager.getSignOptions().getLanguage();
		for (int i = 0; i < getRecordCount(); i++)
		{
			// verify takes no index, so each record is made current before it is checked.
			setCurrentIndex(i);
			VerificationResult result = verify(false, false);
			String name = records[i].getDocumentFileName();
			// A record without a file name is listed by its 1-based position, for example "#3".
			report.append(null == name ? "#" + (i + 1) : name).append(":\n")
				.append(ReportFormatter.format(result.getReports(), language)).append('\n');
		}
		return report.toString().trim();
	}

	/**
	 * Saves the signed records and hands them on.
	 */
	@Override
	public void finish(Window parent) throws ConfigException
	{
		// Saving comes first because encryptAndStore also resets the process.
		saveSignatures(parent);
		encryptAndStore();
	}

	@Override
	public void cancel()
	{
		autoClose();
	}
}
