package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * An OCSP response stored for signatures; flag 1 marks one not yet stored.
 */
public class OcspResp extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "data", "flag" };

	/**
	 * The response bytes are kept and returned as the same array, not copied.
	 */
	private byte[] data;
	/**
	 * Being a Long, flag is compared with equals or after unboxing; == tests object identity.
	 */
	private Long flag;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public Long getFlag()
	{
		return flag;
	}

	public void setFlag(Long flag)
	{
		this.flag = flag;
	}
}
