/*
 * Holds the external bytes that came with a signature as its one attribute, data, which is the
 * only name defAttributes reports.
 */
package welroren.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * External data that came with a signature.
 */
public class SigExtData extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "data" };

	/**
	 * Stored and returned as the caller's array, without a copy.
	 */
	private byte[] data;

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
}
