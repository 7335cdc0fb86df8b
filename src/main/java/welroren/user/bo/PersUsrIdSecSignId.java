package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A member of a user group as the id server reports it: its SecSign ID.
 */
public class PersUsrIdSecSignId extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "secSignId" };

	/**
	 * A plain String, not the SecSignID type that IdProfile uses.
	 */
	private String secSignId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getSecSignId()
	{
		return secSignId;
	}

	public void setSecSignId(String secSignId)
	{
		this.secSignId = secSignId;
	}
}
