package welroren.secsignersigg;

/**
 * <p>A value that does not meet the condition of the field it is given for (e.g. when a business
 * object is filled from a request's map).
 */
public class ConditionException extends QueryException
{
	private static final long serialVersionUID = 1L;

	public ConditionException(String detail)
	{
		super(detail);
	}

	/**
	 * What was wrong, for the user.
	 */
	public String getDetail()
	{
		// The detail is the message passed to the constructor.
		return getMessage();
	}
}
