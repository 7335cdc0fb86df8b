/*
 * Holds the relying party's FIDO2 policy: the user verification and attestation conveyance
 * requests as strings, a switch for EdDSA keys, and one allow flag per attestation type. Each
 * value is a nullable wrapper with plain accessors, and defAttributes reports the eight names in
 * the order the fields are declared.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The FIDO2 settings: user verification, attestation preference and which attestations are accepted.
 */
public class FidoSettings extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"userVerification", "attestationPreference", "edDsaEnabled", "attestationNoneAllowed",
		"attestationBasicAllowed", "attestationCaAllowed", "attestationSelfAllowed",
		"attestationAnonymizationCaAllowed"
	};

	/**
	 * In WebAuthn one of "required", "preferred" or "discouraged"; the field itself takes any
	 * string.
	 */
	private String userVerification;
	/**
	 * WebAuthn attestation conveyance is one of "none", "indirect", "direct" or "enterprise".
	 */
	private String attestationPreference;
	private Boolean edDsaEnabled;
	/**
	 * The five allow flags, one per WebAuthn attestation type, correspond to the types
	 * FidoCredential records in attestationType.
	 */
	private Boolean attestationNoneAllowed;
	private Boolean attestationBasicAllowed;
	private Boolean attestationCaAllowed;
	private Boolean attestationSelfAllowed;
	private Boolean attestationAnonymizationCaAllowed;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public String getUserVerification()
	{
		return userVerification;
	}

	public void setUserVerification(String userVerification)
	{
		this.userVerification = userVerification;
	}

	public String getAttestationPreference()
	{
		return attestationPreference;
	}

	public void setAttestationPreference(String attestationPreference)
	{
		this.attestationPreference = attestationPreference;
	}

	/**
	 * The is-getters return Boolean, not boolean: a flag never set is null, and using it directly
	 * in a condition unboxes it and throws NullPointerException.
	 */
	public Boolean isEdDsaEnabled()
	{
		return edDsaEnabled;
	}

	public void setEdDsaEnabled(Boolean edDsaEnabled)
	{
		this.edDsaEnabled = edDsaEnabled;
	}

	public Boolean isAttestationNoneAllowed()
	{
		return attestationNoneAllowed;
	}

	public void setAttestationNoneAllowed(Boolean attestationNoneAllowed)
	{
		this.attestationNoneAllowed = attestationNoneAllowed;
	}

	public Boolean isAttestationBasicAllowed()
	{
		return attestationBasicAllowed;
	}

	public void setAttestationBasicAllowed(Boolean attestationBasicAllowed)
	{
		this.attestationBasicAllowed = attestationBasicAllowed;
	}

	public Boolean isAttestationCaAllowed()
	{
		return attestationCaAllowed;
	}

	public void setAttestationCaAllowed(Boolean attestationCaAllowed)
	{
		this.attestationCaAllowed = attestationCaAllowed;
	}

	public Boolean isAttestationSelfAllowed()
	{
		return attestationSelfAllowed;
	}

	public void setAttestationSelfAllowed(Boolean attestationSelfAllowed)
	{
		this.attestationSelfAllowed = attestationSelfAllowed;
	}

	public Boolean isAttestationAnonymizationCaAllowed()
	{
		return attestationAnonymizationCaAllowed;
	}

	public void setAttestationAnonymizationCaAllowed(Boolean attestationAnonymizationCaAllowed)
	{
		this.attestationAnonymizationCaAllowed = attestationAnonymizationCaAllowed;
	}
}
