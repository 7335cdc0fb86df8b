package welroren.secsignersigg;

/**
 * <p>Thrown when a JSON value is read as a type it does not have, e.g. a text read as a list of
 * numbers.
 */
public class TypeMismatchException extends Exception
{
	/**
	 * Fixed at 1L; change it only when the serialized form of this exception changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is kept; no cause can be attached.
	 */
	public TypeMismatchException(String message)
	{
		super(message);
	}
}
