/*
 * Holds one certificate of a user id: the encoded bytes, a numeric hash, a type id, issuer and
 * subject common names, serial number and validity window. Accessors only store and return, so the
 * descriptive fields are not derived from the bytes here and must be set alongside them.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * A certificate of a user id.
 */
public class UserCertificate extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"userIdId", "certificate", "hashCertificate", "certificateTypeId", "issuerCommonName", "serialNumber",
		"subjectCommonName", "validNotBefore", "validNotAfter"
	};

	private Long userIdId;
	/**
	 * The array is stored and returned by reference, not copied, so writes by a caller into it
	 * change this certificate.
	 */
	private byte[] certificate;
	/**
	 * A Long, so at most 64 bits; setCertificate does not recompute it.
	 */
	private Long hashCertificate;
	private Long certificateTypeId;
	private String issuerCommonName;
	/**
	 * Kept as a String, so serial numbers of any length fit without a numeric range limit.
	 */
	private String serialNumber;
	private String subjectCommonName;
	/**
	 * Both dates are mutable java.util.Date objects shared with the caller; a check that now lies
	 * between validNotBefore and validNotAfter is not made here.
	 */
	private Date validNotBefore;
	private Date validNotAfter;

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

	public byte[] getCertificate()
	{
		return certificate;
	}

	public void setCertificate(byte[] certificate)
	{
		this.certificate = certificate;
	}

	public Long getHashCertificate()
	{
		return hashCertificate;
	}

	public void setHashCertificate(Long hashCertificate)
	{
		this.hashCertificate = hashCertificate;
	}

	public Long getCertificateTypeId()
	{
		return certificateTypeId;
	}

	public void setCertificateTypeId(Long certificateTypeId)
	{
		this.certificateTypeId = certificateTypeId;
	}

	public String getIssuerCommonName()
	{
		return issuerCommonName;
	}

	public void setIssuerCommonName(String issuerCommonName)
	{
		this.issuerCommonName = issuerCommonName;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getSubjectCommonName()
	{
		return subjectCommonName;
	}

	public void setSubjectCommonName(String subjectCommonName)
	{
		this.subjectCommonName = subjectCommonName;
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
}
