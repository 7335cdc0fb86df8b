package welroren.secsignerext;

/**
 * A view cannot be built, e.g. a value it is reached with is missing or of the wrong kind.
 */
public class ViewException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception, so callers must catch or declare it.
	 */
	public ViewException(String message) {
		super(message);
	}
}
