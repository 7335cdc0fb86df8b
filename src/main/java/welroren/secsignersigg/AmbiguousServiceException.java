/*
 * Dependency error raised when a service type matches several implementations where only one is
 * allowed.
 */
package welroren.secsignersigg;

public class AmbiguousServiceException extends DependencyException
{
	private static final long serialVersionUID = 20250221001L;

	public AmbiguousServiceException(String msg)
	{
		super(msg);
	}
}
