package welroren.secsignersigg;

import welroren.bo.BoErrorType;

/**
 * <p>A business object failed its validation: names the object, the attribute and the rule. It
 * is a query the database would refuse, so it is handled where a refused query is.
 */
public class ValidationException2 extends QueryException
{
	private static final long serialVersionUID = 20250221001L;

	private final String attribute;
	private final BoErrorType errorType;

	public ValidationException2(Object bo, String attribute, BoErrorType errorType)
	{
		this(bo, attribute, errorType, 0);
	}

	/**
	 * @param maxLength the allowed length for {@link BoErrorType#VALUE_TOO_LONG}
	 */
	public ValidationException2(Object bo, String attribute, BoErrorType errorType, int maxLength)
	{
		// The message is built from the arguments alone, before the fields are set.
		super(describe(bo, attribute, errorType, maxLength));
		this.attribute = attribute;
		this.errorType = errorType;
	}

	private static String describe(Object bo, String attribute, BoErrorType errorType, int maxLength)
	{
		// A null object is called "business object". Otherwise the class's simple name comes
		// before the attribute.
		String object = bo == null ? "business object" : bo.getClass().getSimpleName();
		// A null errorType makes this switch throw a NullPointerException.
		switch (errorType)
		{
			case VALUE_MISSING:
				return "The value of " + object + "." + attribute + " is missing.";
			case VALUE_TOO_LONG:
				return "The value of " + object + "." + attribute + " is too long"
					+ (maxLength > 0 ? " (at most " + maxLength + " characters)." : ".");
			default:
				return "The value of " + object + "." + attribute + " is invalid (" + errorType + ").";
		}
	}

	public String getAttribute()
	{
		return attribute;
	}

	public BoErrorType getErrorType()
	{
		return errorType;
	}
}
