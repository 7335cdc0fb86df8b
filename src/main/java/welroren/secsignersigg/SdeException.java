package welroren.secsignersigg;

/**
 * <p>A query pattern could not be built: a join or a combination of patterns does not fit.
 */
public class SdeException extends RuntimeException
{
	private static final long serialVersionUID = 20250301001L;

	/**
	 * Unchecked, so code building patterns need not declare it.
	 */
	public SdeException(String message)
	{
		super(message);
	}
}
