package welroren.secsignersigg;

import java.util.Date;

/**
 * A process at sign-me in which a person verifies the identity (e.g. by eID): its ID, state and validity, where the person goes for it, and the identity and signer that result.
 */
public class IdentityVerificationProcess extends SignMeDataObject
{
	/**
	 * Plain data holder: every field stays null until set, and the setters store what they are
	 * given without checks.
	 */
	private String id;
	private VerificationState state;
	private Date validUntil;
	/** Where the person verifies the identity. */
	private String redirectUrl;
	/** Where the person goes when the redirect cannot be followed. */
	private String fallbackUrl;
	private String identityId;
	private SignerStatus signerStatus;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public VerificationState getState()
	{
		return state;
	}

	public void setState(VerificationState state)
	{
		this.state = state;
	}

	public Date getValidUntil()
	{
		return validUntil;
	}

	public void setValidUntil(Date validUntil)
	{
		this.validUntil = validUntil;
	}

	public String getRedirectUrl()
	{
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl)
	{
		this.redirectUrl = redirectUrl;
	}

	public String getFallbackUrl()
	{
		return fallbackUrl;
	}

	public void setFallbackUrl(String fallbackUrl)
	{
		this.fallbackUrl = fallbackUrl;
	}

	public String getIdentityId()
	{
		return identityId;
	}

	public void setIdentityId(String identityId)
	{
		this.identityId = identityId;
	}

	public SignerStatus getSignerStatus()
	{
		return signerStatus;
	}

	public void setSignerStatus(SignerStatus signerStatus)
	{
		this.signerStatus = signerStatus;
	}

	/**
	 * The signer the verification is for (its status); null when none is known yet.
	 */
	public SignerStatus getSigner()
	{
		// Reads the same field as getSignerStatus, so setSignerStatus changes what both return.
		return signerStatus;
	}
}
