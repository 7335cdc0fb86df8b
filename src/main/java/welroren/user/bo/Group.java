package welroren.user.bo;

/**
 * A group of an organisation, by name.
 */
public interface Group
{
	/**
	 * A group is reached here only through its org id and its name.
	 */
	Long getOrgId();

	String getName();
}
