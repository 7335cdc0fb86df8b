/*
 * Holds an org's SMS provider settings, one row per org: an access token and per-message SMS limit
 * for one provider, an API key and request signature secret for another, and a shared sender name
 * or number. Accessors only store and return; nothing here checks which provider's fields are
 * filled.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The SMS provider settings of an organisation (WebSMS, Nexmo).
 */
public class SmsProvConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * dateChanged is listed but has no field in this class; the other names match fields below.
	 */
	private static final String[] attributeNames = {
		"orgId", "webSmsAccessToken", "webSmsMaxSmsPerMsg", "nexmoApiKey", "nexmoReqSigSecret", "senderNameOrNmbr",
		"dateChanged"
	};

	private Long orgId;
	private String webSmsAccessToken;
	/**
	 * A nullable Long; unboxing it when null throws NullPointerException, so callers test for null
	 * first.
	 */
	private Long webSmsMaxSmsPerMsg;
	private String nexmoApiKey;
	private String nexmoReqSigSecret;
	/**
	 * One string holds either a sender name or a sender number; the class does not tell them
	 * apart.
	 */
	private String senderNameOrNmbr;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	/** One row per org. */
	@Override
	public String getKeyFields()
	{
		return "orgId";
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getWebSmsAccessToken()
	{
		return webSmsAccessToken;
	}

	public void setWebSmsAccessToken(String webSmsAccessToken)
	{
		this.webSmsAccessToken = webSmsAccessToken;
	}

	public Long getWebSmsMaxSmsPerMsg()
	{
		return webSmsMaxSmsPerMsg;
	}

	public void setWebSmsMaxSmsPerMsg(Long webSmsMaxSmsPerMsg)
	{
		this.webSmsMaxSmsPerMsg = webSmsMaxSmsPerMsg;
	}

	public String getNexmoApiKey()
	{
		return nexmoApiKey;
	}

	public void setNexmoApiKey(String nexmoApiKey)
	{
		this.nexmoApiKey = nexmoApiKey;
	}

	public String getNexmoReqSigSecret()
	{
		return nexmoReqSigSecret;
	}

	public void setNexmoReqSigSecret(String nexmoReqSigSecret)
	{
		this.nexmoReqSigSecret = nexmoReqSigSecret;
	}

	public String getSenderNameOrNmbr()
	{
		return senderNameOrNmbr;
	}

	public void setSenderNameOrNmbr(String senderNameOrNmbr)
	{
		this.senderNameOrNmbr = senderNameOrNmbr;
	}
}
