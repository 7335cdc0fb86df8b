/*
 * Records one change to a user contingent: the user id, username or external signer email linked
 * to it, a stripePayment flag, and the signature-count names listed beyond its own five fields.
 */
package welroren.user.bo;


/**
 * A change of a user contingent: the signatures it added or took.
 */
public class UsrCntngntHistry extends SignatureCounts
{
	private static final long serialVersionUID = 1L;
	/**
	 * The first five names belong to fields declared here. dateCreated and the signature kinds
	 * from simpleSig to sms have no field in this class.
	 */
	private static final String[] attributeNames = {
		"userContingentId", "userIdID", "username", "extSignerEmail", "stripePayment", "dateCreated", "simpleSig",
		"advancedSig", "advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig",
		"advancedRmtSig", "qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms"
	};

	private Long userContingentId;
	private Long userIdID;
	private String username;
	private String extSignerEmail;
	/**
	 * This is nullable, so a null stripePayment is a different state from false.
	 */
	private Boolean stripePayment;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserContingentId()
	{
		return userContingentId;
	}

	public void setUserContingentId(Long userContingentId)
	{
		this.userContingentId = userContingentId;
	}

	public Long getUserIdID()
	{
		return userIdID;
	}

	public void setUserIdID(Long userIdID)
	{
		this.userIdID = userIdID;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getExtSignerEmail()
	{
		return extSignerEmail;
	}

	public void setExtSignerEmail(String extSignerEmail)
	{
		this.extSignerEmail = extSignerEmail;
	}

	public Boolean getStripePayment()
	{
		return stripePayment;
	}

	public void setStripePayment(Boolean stripePayment)
	{
		this.stripePayment = stripePayment;
	}
}
