package welroren.secsignersigg;

/**
 * <p>The installed licence has no units left for a counted use (e.g. an eID identification, a
 * signature verification); see {@link LicenceManager#consume(int)}.
 */
public class LicenceExhaustedException extends Exception
{
	/**
	 * Fixed serial version; keep it unless the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public LicenceExhaustedException(String message)
	{
		super(message);
	}
}
