/*
 * Keeps one WebAuthn credential of a SecSign ID: the relying party and origin it belongs to, its
 * id in text and byte form, its public key and signature counter, the challenge and options of the
 * last ceremony sent, the authenticator's attachment and attestation results, and timestamps. All
 * members are plain fields with accessors, and defAttributes reports the 24 names in the order the
 * fields are declared.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * A FIDO2/WebAuthn credential of a SecSign ID, also while its registration is pending.
 */
public class FidoCredential extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"secSignIdId", "userHandle", "rpId", "rpName", "origin", "credentialId", "rawCredentialId", "publicKey",
		"signatureCount", "lastSentChallenge", "lastSentOptions", "conformanceTest", "authenticatorAttachment",
		"productName", "nickname", "attestationFormat", "attestationType", "attestationTrusted",
		"attestationCertificate", "attestationCertificateChain", "attestationMetadata", "attestationDescription",
		"created", "lastUsed"
	};

	private Long secSignIdId;
	/**
	 * In WebAuthn the user handle is the user.id given at registration and returned with each
	 * assertion, which links an assertion back to its account.
	 */
	private String userHandle;
	/**
	 * The relying party id the credential is scoped to; a WebAuthn authenticator only uses a
	 * credential for assertions under the same rpId.
	 */
	private String rpId;
	private String rpName;
	private String origin;
	/**
	 * The same credential id is held in two forms, text here and raw bytes below; the class does
	 * not keep them in step, so setting one leaves the other as it was.
	 */
	private String credentialId;
	private byte[] rawCredentialId;
	/**
	 * Byte arrays are shared, not copied: the getter returns and the setter stores the caller's
	 * array, so changing that array later changes this credential.
	 */
	private byte[] publicKey;
	/**
	 * The WebAuthn signature counter: a new assertion whose counter does not exceed the stored
	 * one, when either is nonzero, can signal a cloned authenticator.
	 */
	private Long signatureCount;
	/**
	 * A WebAuthn response carries the challenge it answers in its client data, so comparing that
	 * with the last challenge sent ties the response to its request.
	 */
	private String lastSentChallenge;
	private byte[] lastSentOptions;
	private Boolean conformanceTest;
	/**
	 * In WebAuthn either "platform" for an authenticator built into the device or "cross-platform"
	 * for a roaming one such as a security key.
	 */
	private String authenticatorAttachment;
	private String productName;
	private String nickname;
	/**
	 * The WebAuthn attestation statement format, such as "packed", "fido-u2f", "tpm" or "none".
	 */
	private String attestationFormat;
	/**
	 * The attestation type; FidoSettings has one allow flag each for the None, Basic, CA, Self and
	 * Anonymization CA types.
	 */
	private String attestationType;
	private Boolean attestationTrusted;
	private byte[] attestationCertificate;
	private byte[] attestationCertificateChain;
	private String attestationMetadata;
	private String attestationDescription;
	/**
	 * Dates are mutable and shared the same way as the byte arrays: the stored Date is the
	 * caller's object.
	 */
	private Date created;
	private Date lastUsed;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSecSignIdId()
	{
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId)
	{
		this.secSignIdId = secSignIdId;
	}

	public String getUserHandle()
	{
		return userHandle;
	}

	public void setUserHandle(String userHandle)
	{
		this.userHandle = userHandle;
	}

	public String getRpId()
	{
		return rpId;
	}

	public void setRpId(String rpId)
	{
		this.rpId = rpId;
	}

	public String getRpName()
	{
		return rpName;
	}

	public void setRpName(String rpName)
	{
		this.rpName = rpName;
	}

	public String getOrigin()
	{
		return origin;
	}

	public void setOrigin(String origin)
	{
		this.origin = origin;
	}

	public String getCredentialId()
	{
		return credentialId;
	}

	public void setCredentialId(String credentialId)
	{
		this.credentialId = credentialId;
	}

	public byte[] getRawCredentialId()
	{
		return rawCredentialId;
	}

	public void setRawCredentialId(byte[] rawCredentialId)
	{
		this.rawCredentialId = rawCredentialId;
	}

	public byte[] getPublicKey()
	{
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey)
	{
		this.publicKey = publicKey;
	}

	public Long getSignatureCount()
	{
		return signatureCount;
	}

	public void setSignatureCount(Long signatureCount)
	{
		this.signatureCount = signatureCount;
	}

	public String getLastSentChallenge()
	{
		return lastSentChallenge;
	}

	public void setLastSentChallenge(String lastSentChallenge)
	{
		this.lastSentChallenge = lastSentChallenge;
	}

	public byte[] getLastSentOptions()
	{
		return lastSentOptions;
	}

	public void setLastSentOptions(byte[] lastSentOptions)
	{
		this.lastSentOptions = lastSentOptions;
	}

	public Boolean getConformanceTest()
	{
		return conformanceTest;
	}

	public void setConformanceTest(Boolean conformanceTest)
	{
		this.conformanceTest = conformanceTest;
	}

	public String getAuthenticatorAttachment()
	{
		return authenticatorAttachment;
	}

	public void setAuthenticatorAttachment(String authenticatorAttachment)
	{
		this.authenticatorAttachment = authenticatorAttachment;
	}

	public String getProductName()
	{
		return productName;
	}

	public void setProductName(String productName)
	{
		this.productName = productName;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getAttestationFormat()
	{
		return attestationFormat;
	}

	public void setAttestationFormat(String attestationFormat)
	{
		this.attestationFormat = attestationFormat;
	}

	public String getAttestationType()
	{
		return attestationType;
	}

	public void setAttestationType(String attestationType)
	{
		this.attestationType = attestationType;
	}

	public Boolean getAttestationTrusted()
	{
		return attestationTrusted;
	}

	public void setAttestationTrusted(Boolean attestationTrusted)
	{
		this.attestationTrusted = attestationTrusted;
	}

	public byte[] getAttestationCertificate()
	{
		return attestationCertificate;
	}

	public void setAttestationCertificate(byte[] attestationCertificate)
	{
		this.attestationCertificate = attestationCertificate;
	}

	public byte[] getAttestationCertificateChain()
	{
		return attestationCertificateChain;
	}

	public void setAttestationCertificateChain(byte[] attestationCertificateChain)
	{
		this.attestationCertificateChain = attestationCertificateChain;
	}

	public String getAttestationMetadata()
	{
		return attestationMetadata;
	}

	public void setAttestationMetadata(String attestationMetadata)
	{
		this.attestationMetadata = attestationMetadata;
	}

	public String getAttestationDescription()
	{
		return attestationDescription;
	}

	public void setAttestationDescription(String attestationDescription)
	{
		this.attestationDescription = attestationDescription;
	}

	public Date getCreated()
	{
		return created;
	}

	public void setCreated(Date created)
	{
		this.created = created;
	}

	public Date getLastUsed()
	{
		return lastUsed;
	}

	public void setLastUsed(Date lastUsed)
	{
		this.lastUsed = lastUsed;
	}
}
