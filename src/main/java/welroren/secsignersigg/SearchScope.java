package welroren.secsignersigg;

/**
 * <p>Where a search for users and contacts looks: the tenant's users, the users of the
 * contingent, the user's addressbooks (contact directories).
 */
public enum SearchScope
{
	/**
	 * Each constant names one place to search; a single value never stands for several.
	 */
	TENANT, CONTINGENT, ADDRESSBOOK
}
