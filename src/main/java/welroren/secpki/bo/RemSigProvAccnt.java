/*
 * Holds a user's login data at a remote signature provider as a BaseConfig record: userIdId, user
 * name, password, an identifier id and a mobile number. Each is a plain field with getter and
 * setter.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A user's account at a remote signature provider.
 */
public class RemSigProvAccnt extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Lists each field in declaration order, password included.
	 */
	private static final String[] attributeNames = { "userIdId", "username", "password", "identifierId", "mobileNumber" };

	private Long userIdId;
	private String username;
	/**
	 * Stored and returned exactly as given to setPassword.
	 */
	private String password;
	private String identifierId;
	private String mobileNumber;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getIdentifierId()
	{
		return identifierId;
	}

	public void setIdentifierId(String identifierId)
	{
		this.identifierId = identifierId;
	}

	public String getMobileNumber()
	{
		return mobileNumber;
	}

	public void setMobileNumber(String mobileNumber)
	{
		this.mobileNumber = mobileNumber;
	}
}
