package welroren.secsignersigg;

/**
 * <p>Counts the uses the installed licence limits (eID identifications, signature
 * verifications). The server installs no licence, so it grants no units: every use is refused.
 */
public final class LicenceManager
{
	/**
	 * Created eagerly; all callers share one count, guarded by the synchronized methods.
	 */
	private static final LicenceManager INSTANCE = new LicenceManager();

	/** The units the installed licence grants (none: no licence is installed). */
	private final long granted = 0;
	private long used;

	private LicenceManager()
	{
	}

	public static LicenceManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Takes units of the licence for uses.
	 *
	 * @throws LicenceExhaustedException if the licence has fewer units left
	 */
	public synchronized void consume(int units) throws LicenceExhaustedException
	{
		// With nothing granted, any request for one or more units throws; used grows only after
		// the check passes, so a refused request takes nothing.
		if (used + units > granted)
		{
			throw new LicenceExhaustedException("The licence grants " + granted + " units, " + used + " are used; " + units + " more are not licensed.");
		}
		used += units;
	}

	/**
	 * Logs the units used so far against those the licence grants.
	 */
	public synchronized void logUsage()
	{
		Log.info("Licence units used: " + used + " of " + granted + ".");
	}
}
