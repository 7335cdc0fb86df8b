package welroren.secsignersigg;

/**
 * What sign-me knows of a signer: whether the signer exists, has a verified mobile number and still needs an identification with a signing token, and the identity bound to it.
 */
public class SignerStatus extends SignMeDataObject
{
	private String signerIdentityId;
	/** The identity bound to the signer, if any. */
	private SignMePerson identity;
	/**
	 * All flags start false. An unset status reads as a signer that does not exist and needs no
	 * identification.
	 */
	private boolean signerExisting;
	/**
	 * This flag is kept apart from mobileNumberVerified, and the two are set independently. A
	 * number can be stored and still not be verified.
	 */
	private boolean mobileNumberStored;
	private boolean mobileNumberVerified;
	private boolean signerNeedsIdentificationAndTokenCreation;

	public String getSignerIdentityId()
	{
		return signerIdentityId;
	}

	public void setSignerIdentityId(String signerIdentityId)
	{
		this.signerIdentityId = signerIdentityId;
	}

	public SignMePerson getIdentity()
	{
		return identity;
	}

	public void setIdentity(SignMePerson identity)
	{
		this.identity = identity;
	}

	public boolean isSignerExisting()
	{
		return signerExisting;
	}

	public void setSignerExisting(boolean signerExisting)
	{
		this.signerExisting = signerExisting;
	}

	public boolean isMobileNumberStored()
	{
		return mobileNumberStored;
	}

	public void setMobileNumberStored(boolean mobileNumberStored)
	{
		this.mobileNumberStored = mobileNumberStored;
	}

	public boolean isMobileNumberVerified()
	{
		return mobileNumberVerified;
	}

	public void setMobileNumberVerified(boolean mobileNumberVerified)
	{
		this.mobileNumberVerified = mobileNumberVerified;
	}

	public boolean isSignerNeedsIdentificationAndTokenCreation()
	{
		return signerNeedsIdentificationAndTokenCreation;
	}

	public void setSignerNeedsIdentificationAndTokenCreation(boolean signerNeedsIdentificationAndTokenCreation)
	{
		this.signerNeedsIdentificationAndTokenCreation = signerNeedsIdentificationAndTokenCreation;
	}
}
