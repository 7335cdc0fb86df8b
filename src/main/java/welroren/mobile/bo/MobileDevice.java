/*
 * Records one device registered for a SecSign ID: its owner by secSignIdId, its kind, name, model,
 * OS version and app build, its key id and key type, its language and a device hash. Each value is
 * a nullable field with plain accessors, and defAttributes reports the names through one shared
 * static array.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A mobile device registered for a SecSign ID.
 */
public class MobileDevice extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"secSignIdId", "mobileDeviceTypeId", "deviceIndex", "deviceName", "deviceModel", "osVersion", "appBuild",
		"keyId", "createdByApp", "savedInTEE", "publicKeyType", "languageId", "deviceHash", "dateCreated"
	};

	private Long secSignIdId;
	/**
	 * Holds a MobileDeviceType value: 1 iOS, 2 Android, 3 macOS, 4 Windows;
	 * MobileDeviceType.getName turns any other number into text, e.g. 7 gives "Unknown (7)".
	 */
	private Long mobileDeviceTypeId;
	private Long deviceIndex;
	private String deviceName;
	private String deviceModel;
	private String osVersion;
	private Long appBuild;
	private String keyId;
	/**
	 * The Boolean flags are nullable; null is neither true nor false and throws
	 * NullPointerException if unboxed.
	 */
	private Boolean createdByApp;
	private Boolean savedInTEE;
	private Long publicKeyType;
	private Long languageId;
	/**
	 * The getter and setter share the array itself, so a later change the caller makes to it shows
	 * here.
	 */
	private byte[] deviceHash;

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

	/**
	 * Returns a Long while MobileDeviceType.fromValue and getName take an int, so callers convert
	 * it, and a null id has to be handled before that conversion.
	 */
	public Long getMobileDeviceTypeId()
	{
		return mobileDeviceTypeId;
	}

	public void setMobileDeviceTypeId(Long mobileDeviceTypeId)
	{
		this.mobileDeviceTypeId = mobileDeviceTypeId;
	}

	public Long getDeviceIndex()
	{
		return deviceIndex;
	}

	public void setDeviceIndex(Long deviceIndex)
	{
		this.deviceIndex = deviceIndex;
	}

	public String getDeviceName()
	{
		return deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}

	public String getDeviceModel()
	{
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel)
	{
		this.deviceModel = deviceModel;
	}

	public String getOsVersion()
	{
		return osVersion;
	}

	public void setOsVersion(String osVersion)
	{
		this.osVersion = osVersion;
	}

	public Long getAppBuild()
	{
		return appBuild;
	}

	public void setAppBuild(Long appBuild)
	{
		this.appBuild = appBuild;
	}

	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public Boolean getCreatedByApp()
	{
		return createdByApp;
	}

	public void setCreatedByApp(Boolean createdByApp)
	{
		this.createdByApp = createdByApp;
	}

	public Boolean getSavedInTEE()
	{
		return savedInTEE;
	}

	public void setSavedInTEE(Boolean savedInTEE)
	{
		this.savedInTEE = savedInTEE;
	}

	public Long getPublicKeyType()
	{
		return publicKeyType;
	}

	public void setPublicKeyType(Long publicKeyType)
	{
		this.publicKeyType = publicKeyType;
	}

	public Long getLanguageId()
	{
		return languageId;
	}

	public void setLanguageId(Long languageId)
	{
		this.languageId = languageId;
	}

	public byte[] getDeviceHash()
	{
		return deviceHash;
	}

	public void setDeviceHash(byte[] deviceHash)
	{
		this.deviceHash = deviceHash;
	}
}
