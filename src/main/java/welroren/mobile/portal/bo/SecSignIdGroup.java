package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A group of SecSign IDs owned by one SecSign ID; members are filled for the client and not stored.
 */
public class SecSignIdGroup extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * name has no field here, and members is not listed, so defAttributes leaves the member list
	 * out.
	 */
	private static final String[] attributeNames = { "name", "ownerSecSignId" };

	private String ownerSecSignId;
	/**
	 * The getter and setter pass this array itself, not a copy.
	 */
	private String[] members;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getOwnerSecSignId()
	{
		return ownerSecSignId;
	}

	public void setOwnerSecSignId(String ownerSecSignId)
	{
		this.ownerSecSignId = ownerSecSignId;
	}

	public String[] getMembers()
	{
		return members;
	}

	public void setMembers(String[] members)
	{
		this.members = members;
	}
}
