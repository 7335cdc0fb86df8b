package welroren.secsignersigg;

/**
 * <p>The names given while a portfolio's signers are copied from its template: whether the system
 * starts the portfolio (for whom), the creator's name that the first auto-assigned signer takes,
 * and whether the signer resolved last has no name.
 */
public class SignerNameState
{
	/**
	 * These three fields are fixed by the constructor for the whole copy.
	 */
	private final boolean systemStart;
	private final PersonName starter;
	private final String creatorName;
	/**
	 * Starts false and is changed only through the setter.
	 */
	private boolean creatorAssigned;
	/**
	 * Nothing here resets it, so each resolution has to set it again; otherwise it still tells
	 * about an earlier signer.
	 */
	private boolean nameMissing;
	/**
	 * Null until set.
	 */
	private String firstName;

	/**
	 * @param systemStart whether the system starts the portfolio
	 * @param starter     the person the system starts it for, or null
	 * @param creatorName the name of the user who creates the portfolio
	 */
	public SignerNameState(boolean systemStart, PersonName starter, String creatorName)
	{
		this.systemStart = systemStart;
		this.starter = starter;
		this.creatorName = creatorName;
	}

	public boolean isSystemStart()
	{
		return systemStart;
	}

	public PersonName getStarter()
	{
		return starter;
	}

	public String getCreatorName()
	{
		return creatorName;
	}

	public boolean isCreatorAssigned()
	{
		return creatorAssigned;
	}

	public void setCreatorAssigned(boolean creatorAssigned)
	{
		this.creatorAssigned = creatorAssigned;
	}

	/** Whether the signer resolved last has no name. */
	public boolean isNameMissing()
	{
		return nameMissing;
	}

	public void setNameMissing(boolean nameMissing)
	{
		this.nameMissing = nameMissing;
	}

	/** The first name given to a signer without one. */
	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}
}
