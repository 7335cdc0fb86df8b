package welroren.secsignersigg;

/**
 * A request for the soft sign units the ID server keeps, as a {@link SoftSignUnitsRequest}.
 */
public class GetSoftSignUnitsRequest extends SoftSignUnitsRequest
{
	/**
	 * Adds no state of its own; the type alone sets it apart.
	 */
	private static final long serialVersionUID = 1L;
}
