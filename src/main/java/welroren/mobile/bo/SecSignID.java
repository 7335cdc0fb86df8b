/*
 * Holds one SecSign ID: the user name itself, the user id and organisation it belongs to, its
 * language and ID server URL, a pre-shared key with its salt, its login type and a lock state.
 * Each value is a nullable field with plain accessors, reported by name through defAttributes.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A SecSign ID (user name) of a user id in an organisation; stored through SecSignIdDao2 it has the user
 * id as its id.
 */
public class SecSignID extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"secSignId", "userIdId", "orgId", "language", "idServerUrl", "psk", "pskSalt", "loginType", "dateCreated",
		"lockState"
	};

	private String secSignId;
	private Long userIdId;
	private Long orgId;
	private String language;
	private String idServerUrl;
	private String psk;
	private String pskSalt;
	/**
	 * Holds a LoginType code, e.g. 2 for password or 19 for an API account; it is a Long while
	 * LoginType.isEnabled takes an Integer, so callers convert it, and null counts as not enabled
	 * there.
	 */
	private Long loginType;
	/** 0 or null not locked, 2 locked, 3 irrecoverably locked. */
	private Integer lockState;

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

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getIdServerUrl()
	{
		return idServerUrl;
	}

	public void setIdServerUrl(String idServerUrl)
	{
		this.idServerUrl = idServerUrl;
	}

	public String getPsk()
	{
		return psk;
	}

	public void setPsk(String psk)
	{
		this.psk = psk;
	}

	public String getPskSalt()
	{
		return pskSalt;
	}

	public void setPskSalt(String pskSalt)
	{
		this.pskSalt = pskSalt;
	}

	public Long getLoginType()
	{
		return loginType;
	}

	public void setLoginType(Long loginType)
	{
		this.loginType = loginType;
	}

	public Integer getLockState()
	{
		// Returns the raw code, null included; a locked test therefore compares against 2 and 3,
		// and unboxing a null state in such a comparison throws NullPointerException.
		return lockState;
	}

	public void setLockState(Integer lockState)
	{
		this.lockState = lockState;
	}
}
