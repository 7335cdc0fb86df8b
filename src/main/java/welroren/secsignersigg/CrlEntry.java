package welroren.secsignersigg;

import java.util.Date;

/**
 * <p>What a CRL told of a certificate in a check: the CRL itself, its issuer and dates, and, for a
 * revoked certificate, when and why it was revoked.
 */
public class CrlEntry
{
	private byte[] crl;
	private Date revocationDate;
	private Date thisUpdate;
	private Date nextUpdate;
	private String issuer;
	/**
	 * Null when no reason is passed in.
	 */
	private Long reason;

	/**
	 * Leaves every field null; the setters fill it in.
	 */
	public CrlEntry()
	{
	}

	/**
	 * Takes the CRL's encoding, issuer and dates when it is built, so later changes reach this
	 * entry only through the setters. Throws if the CRL cannot be encoded.
	 */
	CrlEntry(CrlHolder crl, Date revocationDate, Long reason) throws java.io.IOException
	{
		this.crl = crl.getEncoded();
		this.issuer = crl.getIssuer();
		this.thisUpdate = crl.getThisUpdate();
		this.nextUpdate = crl.getNextUpdate();
		this.revocationDate = revocationDate;
		this.reason = reason;
	}

	/** The encoded CRL. */
	public byte[] f()
	{
		return crl;
	}

	/** When the certificate was revoked, or null if it is not. */
	public Date a()
	{
		return revocationDate;
	}

	public void a(Date revocationDate)
	{
		this.revocationDate = revocationDate;
	}

	/** When the CRL was issued. */
	public Date b()
	{
		return thisUpdate;
	}

	public void b(Date thisUpdate)
	{
		this.thisUpdate = thisUpdate;
	}

	/** When the next CRL is due. */
	public Date c()
	{
		return nextUpdate;
	}

	public void c(Date nextUpdate)
	{
		this.nextUpdate = nextUpdate;
	}

	/** The CRL's issuer (RFC 2253). */
	public String d()
	{
		return issuer;
	}

	public void d(String issuer)
	{
		this.issuer = issuer;
	}

	/** The revocation reason (RFC 5280 CRLReason), or null. */
	public Long e()
	{
		return reason;
	}
}
