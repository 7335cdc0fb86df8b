/*
 * Holds one URL string of the trusted CA given by trustedCAId; the text is stored as given,
 * without any parsing or check.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A URL (CRL, OCSP) of a trusted CA.
 */
public class TrustedCAURL extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "trustedCAId", "url" };

	private Long trustedCAId;
	private String url;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getTrustedCAId()
	{
		return trustedCAId;
	}

	public void setTrustedCAId(Long trustedCAId)
	{
		this.trustedCAId = trustedCAId;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
}
