package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A request for a user's certificates of one type ({@link UserProfile#CERT_TYPE_PRIMARY} ...).
 */
public class CertificateOfUserRequest extends SecPKIRequest
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null until set.
	 */
	private String userId;
	/**
	 * Zero until set, since it is a primitive int.
	 */
	private int certType;


	/** The SecSign ID of the user. */
	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public int getCertType()
	{
		return certType;
	}

	public void setCertType(int certType)
	{
		this.certType = certType;
	}
}
