/*
 * Holds one encryption certificate collected for a mail recipient of an organisation: the owning
 * organisation id, the recipient, the validity window, an active flag and the raw certificate
 * bytes. Each field has a plain getter and setter with no checks, and defAttributes, overriding
 * BaseConfig, reports the field names.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * An encryption certificate collected for a mail recipient of an organisation.
 */
public class CollectedCert extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Names every field of the class, in declaration order; keep it in step when a field is added,
	 * renamed or removed.
	 */
	private static final String[] attributeNames = { "orgId", "recipient", "validNotBefore", "validNotAfter", "active", "certificateData" };

	private Long orgId;
	private String recipient;
	private Date validNotBefore;
	private Date validNotAfter;
	/**
	 * Boxed, so null is possible alongside true and false.
	 */
	private Boolean active;
	private byte[] certificateData;

	/**
	 * Returns the shared static array itself, not a copy, so every instance and caller get the
	 * same array.
	 */
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getRecipient()
	{
		return recipient;
	}

	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}

	public Date getValidNotBefore()
	{
		return validNotBefore;
	}

	public void setValidNotBefore(Date validNotBefore)
	{
		this.validNotBefore = validNotBefore;
	}

	public Date getValidNotAfter()
	{
		return validNotAfter;
	}

	public void setValidNotAfter(Date validNotAfter)
	{
		this.validNotAfter = validNotAfter;
	}

	public Boolean getActive()
	{
		return active;
	}

	public void setActive(Boolean active)
	{
		this.active = active;
	}

	public byte[] getCertificateData()
	{
		return certificateData;
	}

	/**
	 * The array is kept as passed, without a copy, so later changes by the caller show here.
	 */
	public void setCertificateData(byte[] certificateData)
	{
		this.certificateData = certificateData;
	}
}
