package welroren.secsignersigg;

/**
 * 
 * <p>Exception class to report illegal dependencies between services (e.g. stateless -> request)
 */
public class DependencyException extends Exception
{
	private static final long serialVersionUID = 20250221001L;

	public DependencyException(String msg)
	{
		super(msg);
	}
	
	/**
	 * Only accepts a DependencyException as cause, so field-level scope or module failures can be
	 * chained with the class name.
	 */
	public DependencyException(String msg, DependencyException cause)
	{
		super(msg, cause);
	}
}
