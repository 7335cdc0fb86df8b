/*
 * Stores, keyed by a cookie string, the referrer, IP address and user agent seen from a browser,
 * together with a Long deletedFlag. The attribute list adds dateCreated, which has no field here.
 * The class only holds values; it does not read requests or cookies itself.
 */
package welroren.mobile.portal.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The referrer of a browser that came to the portal, found again by its cookie.
 */
public class HttpReferrer extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "cookie", "referrer", "ipAddress", "userAgent", "deletedFlag", "dateCreated" };

	private String cookie;
	private String referrer;
	private String ipAddress;
	private String userAgent;
	/**
	 * deletedFlag is a Long, not a Boolean, as in Folder. Compare its value with equals, since ==
	 * on boxed Longs outside the small cached range compares references.
	 */
	private Long deletedFlag;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getCookie()
	{
		return cookie;
	}

	public void setCookie(String cookie)
	{
		this.cookie = cookie;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public Long getDeletedFlag()
	{
		return deletedFlag;
	}

	public void setDeletedFlag(Long deletedFlag)
	{
		this.deletedFlag = deletedFlag;
	}
}
