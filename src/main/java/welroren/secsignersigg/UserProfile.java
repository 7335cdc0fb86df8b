package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;

/**
 * A user's values for the ID server to store: a certificate of the user and its types, the org
 * it belongs to, the user's profile.
 */
public class UserProfile extends SecPKIRequest
{
	/**
	 * Keep at 1L; changing it makes previously serialized requests fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String userId;
	private byte[] certificate;
	/**
	 * Neither certTypes nor certificate is checked or copied here; the arrays passed in are the
	 * ones returned.
	 */
	private int[] certTypes;
	private Long orgId;
	private SecSignUser profile;

	/** The user's certificate for signing. */
	public static final int CERT_TYPE_PRIMARY = 1;
	/** A further certificate of the user. */
	public static final int CERT_TYPE_SECONDARY = 2;

	/** The SecSign ID of the user. */
	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	/** The certificate; null removes the user's certificate of the types. */
	public byte[] getCertificate()
	{
		return certificate;
	}

	public void setCertificate(byte[] certificate)
	{
		this.certificate = certificate;
	}

	/** The types the certificate is of ({@link #CERT_TYPE_PRIMARY}, {@link #CERT_TYPE_SECONDARY}). */
	public int[] getCertTypes()
	{
		return certTypes;
	}

	public void setCertTypes(int[] certTypes)
	{
		this.certTypes = certTypes;
	}

	/** The org of an organisation certificate, or null. */
	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	/** The user's profile to store (name, contact data), or null to keep the stored one. */
	public SecSignUser getProfile()
	{
		return profile;
	}

	public void setProfile(SecSignUser profile)
	{
		this.profile = profile;
	}
}
