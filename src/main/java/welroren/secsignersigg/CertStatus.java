package welroren.secsignersigg;

/**
 * <p>What the check of a certificate found, kept for the request: a certificate checked for one
 * signer or document is not checked again for the next one. It holds the certificate's path, the
 * OCSP responses used, whether it is qualified, its signature context, the date and reason of a
 * revocation, whether its key is in a qualified signature creation device, and the user it
 * belongs to.
 */
public class CertStatus
{
	/**
	 * Stored as given, not copied, so later changes to the caller's array show here too.
	 */
	private CertBase[] chain;
	private byte[][] ocspResponses;
	/**
	 * Null means the check has not decided yet; false means it decided the certificate is not
	 * qualified.
	 */
	private Boolean qualified;
	private Integer signatureContext;
	private java.util.Date revocationDate;
	private String revocationReason;
	private boolean keyInQualifiedDevice;
	private boolean userLookedUp;
	private Long userId;

	/** The certificate's path, the certificate first. */
	public CertBase[] f()
	{
		return chain;
	}

	public void a(CertBase[] chain)
	{
		this.chain = chain;
	}

	/** The OCSP responses used for the path. */
	public byte[][] a()
	{
		return ocspResponses;
	}

	public void a(byte[][] ocspResponses)
	{
		this.ocspResponses = ocspResponses;
	}

	public void a(Boolean qualified)
	{
		this.qualified = qualified;
	}

	/** Whether the certificate is qualified; null before the check filled it in. */
	public Boolean h()
	{
		return qualified;
	}

	public void a(Integer signatureContext)
	{
		this.signatureContext = signatureContext;
	}

	/** The signature context of the path's root (see {@link SigContext}), or null if unknown. */
	public Integer g()
	{
		return signatureContext;
	}

	public void c(java.util.Date revocationDate)
	{
		this.revocationDate = revocationDate;
	}

	/** When the certificate was revoked, or null. */
	public java.util.Date i()
	{
		return revocationDate;
	}

	public void d(String revocationReason)
	{
		this.revocationReason = revocationReason;
	}

	/** Why the certificate was revoked, or null. */
	public String j()
	{
		return revocationReason;
	}

	public void b(boolean keyInQualifiedDevice)
	{
		this.keyInQualifiedDevice = keyInQualifiedDevice;
	}

	/** Whether the certificate's key is in a qualified signature creation device. */
	public boolean k()
	{
		return keyInQualifiedDevice;
	}

	/** Whether the user of the certificate was looked up already. */
	public boolean e()
	{
		return userLookedUp;
	}

	public void a(Long userId)
	{
		this.userId = userId;
		// The flag is set even for a null id, so e() true with d() null means the lookup ran and
		// found no user, which is different from not having looked yet.
		this.userLookedUp = true;
	}

	/** The user id the certificate belongs to, or null. */
	public Long d()
	{
		return userId;
	}
}
