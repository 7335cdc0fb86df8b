package welroren.secsignersigg;

/**
 * <p>A signature uses an algorithm (a digest algorithm or a key) that was no longer secure at the
 * date it is checked for: it can be trusted only where something older proves it, e.g. an
 * evidence record.
 */
public class AlgorithmExpiredException extends ConfigException
{
	/**
	 * Kept fixed so serialized instances stay readable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	public AlgorithmExpiredException(String message)
	{
		super(4044, message);
	}
}
