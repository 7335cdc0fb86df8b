/*
 * Keeps the contingent that a sign-up invite grants: the invite and org it belongs to and a number
 * of valid days. The class adds these three fields to what ContingentLimits holds.
 */
package welroren.user.bo;


/**
 * The contingent a sign-up invite grants.
 */
public class UserContingentSU extends ContingentLimits
{
	private static final long serialVersionUID = 1L;
	/**
	 * signUpInviteId, orgId and validDays have fields here. The remaining names, such as name, the
	 * signature kinds and their ul counterparts, have no field in this class. defAttributes
	 * returns the names in this order.
	 */
	private static final String[] attributeNames = {
		"signUpInviteId", "orgId", "name", "validDays", "dateCreated", "createdBy", "simpleSig", "advancedSig",
		"advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig", "advancedRmtSig",
		"qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "ulSimpleSig", "ulAdvancedSig",
		"ulAdvancedSeal", "ulQualifiedSealId", "ulQualifiedSig", "ulQualifiedSeal", "ulSimpleRmtSig",
		"ulAdvancedRmtSig", "ulQualifiedRmtSig", "ulQualifiedRmtSeal", "ulIdentification", "ulSms"
	};

	private Long signUpInviteId;
	private Long orgId;
	/**
	 * Stored as a nullable Long, so null means that no number of days was set.
	 */
	private Long validDays;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSignUpInviteId()
	{
		return signUpInviteId;
	}

	public void setSignUpInviteId(Long signUpInviteId)
	{
		this.signUpInviteId = signUpInviteId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getValidDays()
	{
		return validDays;
	}

	public void setValidDays(Long validDays)
	{
		this.validDays = validDays;
	}
}
