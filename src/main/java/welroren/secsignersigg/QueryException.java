package welroren.secsignersigg;

import welroren.bo.BoErrorType;

/**
 * <p>Checked exception for an invalid query pattern or a statement that the database refused.
 *
 * <p>The error type tells why; {@link BoErrorType#EXECUTION_FAILED} unless given.
 */
public class QueryException extends Exception
{
	private static final long serialVersionUID = 20250221001L;

	private final BoErrorType errorType;

	public QueryException(String message)
	{
		// Without a given type the error counts as a failed execution.
		this(message, BoErrorType.EXECUTION_FAILED, null);
	}

	public QueryException(String message, Throwable cause)
	{
		this(message, BoErrorType.EXECUTION_FAILED, cause);
	}

	public QueryException(String message, BoErrorType errorType)
	{
		this(message, errorType, null);
	}

	/**
	 * All constructors end here; the error type is stored as given, null included.
	 */
	public QueryException(String message, BoErrorType errorType, Throwable cause)
	{
		super(message, cause);
		this.errorType = errorType;
	}

	public BoErrorType getErrorType()
	{
		return errorType;
	}

	public int getErrorCode()
	{
		// A null error type given to the constructor makes this throw a NullPointerException.
		return errorType.intValue();
	}
}
