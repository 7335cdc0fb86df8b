/*
 * Links one archived signature to one external-data record by their two ids, both boxed so either
 * may be unset (null).
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Links an archived signature to its external data.
 */
public class SecSigExtData extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Returned by defAttributes itself, not copied, so each instance shares it; its entries spell
	 * the two field names.
	 */
	private static final String[] attributeNames = { "secSignatureId", "sigExtDataId" };

	private Long secSignatureId;
	private Long sigExtDataId;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSecSignatureId()
	{
		return secSignatureId;
	}

	public void setSecSignatureId(Long secSignatureId)
	{
		this.secSignatureId = secSignatureId;
	}

	public Long getSigExtDataId()
	{
		return sigExtDataId;
	}

	public void setSigExtDataId(Long sigExtDataId)
	{
		this.sigExtDataId = sigExtDataId;
	}
}
