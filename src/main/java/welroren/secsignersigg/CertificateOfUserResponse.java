/*
 * Carries a user's certificates back as parallel arrays: entry i of every array describes the same
 * certificate, and count says how many there are. Setters keep the arrays passed in, and getters
 * return them as they are, with no copy. Nothing here checks that the lengths match count or each
 * other.
 */
package welroren.secsignersigg;

import java.util.Date;
import welroren.secpki.api.SecPKIResponse;

/**
 * A user's certificates: their number, and for each item an entry at its index in each array.
 */
public class CertificateOfUserResponse extends SecPKIResponse
{
	/**
	 * Fixes the Java serialization version of the response, which is serialized through its base
	 * type.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it is null until set. It is never derived from the array lengths.
	 */
	private Integer count;
	private byte[][] certificates;
	private Long[] hashCertificates;
	private Long[] certificateTypeIds;
	private String[] issuerCommonNames;
	private String[] serialNumbers;
	private String[] subjectCommonNames;
	/**
	 * Together with validNotAfters, this array gives each certificate's validity period, one Date
	 * per entry at the same index.
	 */
	private Date[] validNotBefores;
	private Date[] validNotAfters;


	public Integer getCount()
	{
		return count;
	}

	public void setCount(Integer count)
	{
		this.count = count;
	}

	/** The certificates, DER. */
	public byte[][] getCertificates()
	{
		return certificates;
	}

	public void setCertificates(byte[][] certificates)
	{
		this.certificates = certificates;
	}

	/** The hashes the certificates are known by. */
	public Long[] getHashCertificates()
	{
		return hashCertificates;
	}

	public void setHashCertificates(Long[] hashCertificates)
	{
		this.hashCertificates = hashCertificates;
	}

	public Long[] getCertificateTypeIds()
	{
		return certificateTypeIds;
	}

	public void setCertificateTypeIds(Long[] certificateTypeIds)
	{
		this.certificateTypeIds = certificateTypeIds;
	}

	public String[] getIssuerCommonNames()
	{
		return issuerCommonNames;
	}

	public void setIssuerCommonNames(String[] issuerCommonNames)
	{
		this.issuerCommonNames = issuerCommonNames;
	}

	public String[] getSerialNumbers()
	{
		return serialNumbers;
	}

	public void setSerialNumbers(String[] serialNumbers)
	{
		this.serialNumbers = serialNumbers;
	}

	public String[] getSubjectCommonNames()
	{
		return subjectCommonNames;
	}

	public void setSubjectCommonNames(String[] subjectCommonNames)
	{
		this.subjectCommonNames = subjectCommonNames;
	}

	public Date[] getValidNotBefores()
	{
		return validNotBefores;
	}

	public void setValidNotBefores(Date[] validNotBefores)
	{
		this.validNotBefores = validNotBefores;
	}

	public Date[] getValidNotAfters()
	{
		return validNotAfters;
	}

	public void setValidNotAfters(Date[] validNotAfters)
	{
		this.validNotAfters = validNotAfters;
	}
}
