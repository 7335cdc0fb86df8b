/*
 * Records one use of a SecSign ID as its id, a numeric use type, the caller's IP address, the
 * request path and a device id; every field is nullable and set and read as given.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A recorded use of a SecSign ID.
 */
public class SecSignIDUse extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"secSignIdId", "useType", "ipAddress", "requestPath", "deviceId", "dateCreated"
	};

	private Long secSignIdId;
	/**
	 * A numeric code that this class neither interprets nor checks.
	 */
	private Long useType;
	private String ipAddress;
	private String requestPath;
	private String deviceId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSecSignIdId()
	{
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId)
	{
		this.secSignIdId = secSignIdId;
	}

	public Long getUseType()
	{
		return useType;
	}

	public void setUseType(Long useType)
	{
		this.useType = useType;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getRequestPath()
	{
		return requestPath;
	}

	public void setRequestPath(String requestPath)
	{
		this.requestPath = requestPath;
	}

	public String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
}
