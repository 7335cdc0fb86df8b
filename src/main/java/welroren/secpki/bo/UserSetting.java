/*
 * Stores one setting of a user: the user's id, a key string, a data type id and a boolean value.
 * Only the boolean slot exists, so a setting of another data type has no field here for its value.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A setting of a user: key, data type and value.
 */
public class UserSetting extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "userIdId", "key", "dataTypeId", "booleanValue" };

	private Long userIdId;
	private String key;
	private Long dataTypeId;
	/**
	 * Boxed; null means no value was stored, not false.
	 */
	private Boolean booleanValue;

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

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public Long getDataTypeId()
	{
		return dataTypeId;
	}

	public void setDataTypeId(Long dataTypeId)
	{
		this.dataTypeId = dataTypeId;
	}

	public Boolean getBooleanValue()
	{
		return booleanValue;
	}

	public void setBooleanValue(Boolean booleanValue)
	{
		this.booleanValue = booleanValue;
	}
}
