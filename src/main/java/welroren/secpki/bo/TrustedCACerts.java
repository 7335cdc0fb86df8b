/*
 * Holds one certificate, as raw bytes, of the trusted CA given by trustedCAId.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A certificate of a trusted CA.
 */
public class TrustedCACerts extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "trustedCAId", "certificate" };

	private Long trustedCAId;
	/**
	 * The array is stored and returned by reference, so changing it after setCertificate or
	 * getCertificate changes this record's value.
	 */
	private byte[] certificate;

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

	public byte[] getCertificate()
	{
		return certificate;
	}

	public void setCertificate(byte[] certificate)
	{
		this.certificate = certificate;
	}
}
