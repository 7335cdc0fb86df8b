package welroren.bo;

/**
 * <p>Why a business object or a statement on it was refused.
 */
public enum BoErrorType
{
	/** A required value is null. */
	VALUE_MISSING(1),
	/** A value is longer than its column allows. */
	VALUE_TOO_LONG(2),
	/** A value is not allowed. */
	INVALID_VALUE(3),
	/** The database could not execute the statement. */
	EXECUTION_FAILED(4);

	/**
	 * Kept apart from the ordinal, so reordering the constants leaves intValue unchanged; the
	 * codes start at 1.
	 */
	private final int code;

	BoErrorType(int code)
	{
		this.code = code;
	}

	public int intValue()
	{
		return code;
	}
}
