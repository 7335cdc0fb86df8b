/*
 * Holds an org's user settings, one row per org: switches for user contingents and profile change
 * history, a terms-of-service version, inactivity and history retention values, and the way
 * SecSignIDs are deleted. The class only stores and returns these and enforces none of them; the
 * unit of the numeric periods is not fixed here.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The user settings of an organisation.
 */
public class UserConfig extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Each name matches a field below, so the list and the fields must be kept in step when a
	 * setting is added.
	 */
	private static final String[] attributeNames = {
		"orgId", "enableUserContngnt", "enblPrflChngHstry", "tosVersion", "delProfileAftrIna", "delExtUserAftrIna",
		"lockAfterInactive", "dltUsageHistOlder", "dltTransHistOlder", "secSignIdDelTypeId"
	};

	private Long orgId;
	private Boolean enableUserContngnt;
	private Boolean enblPrflChngHstry;
	/**
	 * Stored as free text; nothing here parses or compares it as a number.
	 */
	private String tosVersion;
	/**
	 * The Long periods are nullable; null differs from 0, and unboxing null into long throws
	 * NullPointerException, so callers check before comparing against an age.
	 */
	private Long delProfileAftrIna;
	private Long delExtUserAftrIna;
	private Long lockAfterInactive;
	private Long dltUsageHistOlder;
	private Long dltTransHistOlder;
	/**
	 * How SecSign IDs of the org are deleted, which may hide the delete function: 3 by blocking,
	 * 4 by locking irrevocably, 5 not at all.
	 */
	private Long secSignIdDelTypeId;

	@Override
	public String[] defAttributes()
	{
		// Returns the shared static array itself; writing into it would change the list for every
		// instance.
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

	public Boolean getEnableUserContngnt()
	{
		return enableUserContngnt;
	}

	public void setEnableUserContngnt(Boolean enableUserContngnt)
	{
		this.enableUserContngnt = enableUserContngnt;
	}

	public Boolean getEnblPrflChngHstry()
	{
		return enblPrflChngHstry;
	}

	public void setEnblPrflChngHstry(Boolean enblPrflChngHstry)
	{
		this.enblPrflChngHstry = enblPrflChngHstry;
	}

	public String getTosVersion()
	{
		return tosVersion;
	}

	public void setTosVersion(String tosVersion)
	{
		this.tosVersion = tosVersion;
	}

	public Long getDelProfileAftrIna()
	{
		return delProfileAftrIna;
	}

	public void setDelProfileAftrIna(Long delProfileAftrIna)
	{
		this.delProfileAftrIna = delProfileAftrIna;
	}

	public Long getDelExtUserAftrIna()
	{
		return delExtUserAftrIna;
	}

	public void setDelExtUserAftrIna(Long delExtUserAftrIna)
	{
		this.delExtUserAftrIna = delExtUserAftrIna;
	}

	public Long getLockAfterInactive()
	{
		return lockAfterInactive;
	}

	public void setLockAfterInactive(Long lockAfterInactive)
	{
		this.lockAfterInactive = lockAfterInactive;
	}

	public Long getDltUsageHistOlder()
	{
		return dltUsageHistOlder;
	}

	public void setDltUsageHistOlder(Long dltUsageHistOlder)
	{
		this.dltUsageHistOlder = dltUsageHistOlder;
	}

	public Long getDltTransHistOlder()
	{
		return dltTransHistOlder;
	}

	public void setDltTransHistOlder(Long dltTransHistOlder)
	{
		this.dltTransHistOlder = dltTransHistOlder;
	}

	public Long getSecSignIdDelTypeId()
	{
		return secSignIdDelTypeId;
	}

	public void setSecSignIdDelTypeId(Long secSignIdDelTypeId)
	{
		this.secSignIdDelTypeId = secSignIdDelTypeId;
	}
}
