/*
 * Links one archived signature to one stored OCSP response through their two ids, which stay null
 * until set.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * Links an archived signature to an OCSP response.
 */
public class SecSigOcspResp extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every instance and handed out uncopied by defAttributes; its names match the two
	 * fields.
	 */
	private static final String[] attributeNames = { "secSignatureId", "ocspRespId" };

	private Long secSignatureId;
	private Long ocspRespId;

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

	public Long getOcspRespId()
	{
		return ocspRespId;
	}

	public void setOcspRespId(Long ocspRespId)
	{
		this.ocspRespId = ocspRespId;
	}
}
