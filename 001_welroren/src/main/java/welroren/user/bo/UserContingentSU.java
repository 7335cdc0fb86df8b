package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * The contingent a sign-up invite grants.
 */
public class UserContingentSU extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"signUpInviteId", "orgId", "name", "validDays", "dateCreated", "createdBy", "simpleSig", "advancedSig",
		"advancedSeal", "qualifiedSealId", "qualifiedSig", "qualifiedSeal", "simpleRmtSig", "advancedRmtSig",
		"qualifiedRmtSig", "qualifiedRmtSeal", "identification", "sms", "ulSimpleSig", "ulAdvancedSig",
		"ulAdvancedSeal", "ulQualifiedSealId", "ulQualifiedSig", "ulQualifiedSeal", "ulSimpleRmtSig",
		"ulAdvancedRmtSig", "ulQualifiedRmtSig", "ulQualifiedRmtSeal", "ulIdentification", "ulSms"
	};

	private Long signUpInviteId;
	private Long orgId;
	private Long validDays;
	private Long simpleSig;
	private Long advancedSig;
	private Long advancedSeal;
	private Long qualifiedSealId;
	private Long qualifiedSig;
	private Long qualifiedSeal;
	private Long simpleRmtSig;
	private Long advancedRmtSig;
	private Long qualifiedRmtSig;
	private Long qualifiedRmtSeal;
	private Long identification;
	private Long sms;
	private Boolean ulSimpleSig;
	private Boolean ulAdvancedSig;
	private Boolean ulAdvancedSeal;
	private Boolean ulQualifiedSealId;
	private Boolean ulQualifiedSig;
	private Boolean ulQualifiedSeal;
	private Boolean ulSimpleRmtSig;
	private Boolean ulAdvancedRmtSig;
	private Boolean ulQualifiedRmtSig;
	private Boolean ulQualifiedRmtSeal;
	private Boolean ulIdentification;
	private Boolean ulSms;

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

	public Long getSimpleSig()
	{
		return simpleSig;
	}

	public void setSimpleSig(Long simpleSig)
	{
		this.simpleSig = simpleSig;
	}

	public Long getAdvancedSig()
	{
		return advancedSig;
	}

	public void setAdvancedSig(Long advancedSig)
	{
		this.advancedSig = advancedSig;
	}

	public Long getAdvancedSeal()
	{
		return advancedSeal;
	}

	public void setAdvancedSeal(Long advancedSeal)
	{
		this.advancedSeal = advancedSeal;
	}

	public Long getQualifiedSealId()
	{
		return qualifiedSealId;
	}

	public void setQualifiedSealId(Long qualifiedSealId)
	{
		this.qualifiedSealId = qualifiedSealId;
	}

	public Long getQualifiedSig()
	{
		return qualifiedSig;
	}

	public void setQualifiedSig(Long qualifiedSig)
	{
		this.qualifiedSig = qualifiedSig;
	}

	public Long getQualifiedSeal()
	{
		return qualifiedSeal;
	}

	public void setQualifiedSeal(Long qualifiedSeal)
	{
		this.qualifiedSeal = qualifiedSeal;
	}

	public Long getSimpleRmtSig()
	{
		return simpleRmtSig;
	}

	public void setSimpleRmtSig(Long simpleRmtSig)
	{
		this.simpleRmtSig = simpleRmtSig;
	}

	public Long getAdvancedRmtSig()
	{
		return advancedRmtSig;
	}

	public void setAdvancedRmtSig(Long advancedRmtSig)
	{
		this.advancedRmtSig = advancedRmtSig;
	}

	public Long getQualifiedRmtSig()
	{
		return qualifiedRmtSig;
	}

	public void setQualifiedRmtSig(Long qualifiedRmtSig)
	{
		this.qualifiedRmtSig = qualifiedRmtSig;
	}

	public Long getQualifiedRmtSeal()
	{
		return qualifiedRmtSeal;
	}

	public void setQualifiedRmtSeal(Long qualifiedRmtSeal)
	{
		this.qualifiedRmtSeal = qualifiedRmtSeal;
	}

	public Long getIdentification()
	{
		return identification;
	}

	public void setIdentification(Long identification)
	{
		this.identification = identification;
	}

	public Long getSms()
	{
		return sms;
	}

	public void setSms(Long sms)
	{
		this.sms = sms;
	}

	public Boolean getUlSimpleSig()
	{
		return ulSimpleSig;
	}

	public void setUlSimpleSig(Boolean ulSimpleSig)
	{
		this.ulSimpleSig = ulSimpleSig;
	}

	public Boolean getUlAdvancedSig()
	{
		return ulAdvancedSig;
	}

	public void setUlAdvancedSig(Boolean ulAdvancedSig)
	{
		this.ulAdvancedSig = ulAdvancedSig;
	}

	public Boolean getUlAdvancedSeal()
	{
		return ulAdvancedSeal;
	}

	public void setUlAdvancedSeal(Boolean ulAdvancedSeal)
	{
		this.ulAdvancedSeal = ulAdvancedSeal;
	}

	public Boolean getUlQualifiedSealId()
	{
		return ulQualifiedSealId;
	}

	public void setUlQualifiedSealId(Boolean ulQualifiedSealId)
	{
		this.ulQualifiedSealId = ulQualifiedSealId;
	}

	public Boolean getUlQualifiedSig()
	{
		return ulQualifiedSig;
	}

	public void setUlQualifiedSig(Boolean ulQualifiedSig)
	{
		this.ulQualifiedSig = ulQualifiedSig;
	}

	public Boolean getUlQualifiedSeal()
	{
		return ulQualifiedSeal;
	}

	public void setUlQualifiedSeal(Boolean ulQualifiedSeal)
	{
		this.ulQualifiedSeal = ulQualifiedSeal;
	}

	public Boolean getUlSimpleRmtSig()
	{
		return ulSimpleRmtSig;
	}

	public void setUlSimpleRmtSig(Boolean ulSimpleRmtSig)
	{
		this.ulSimpleRmtSig = ulSimpleRmtSig;
	}

	public Boolean getUlAdvancedRmtSig()
	{
		return ulAdvancedRmtSig;
	}

	public void setUlAdvancedRmtSig(Boolean ulAdvancedRmtSig)
	{
		this.ulAdvancedRmtSig = ulAdvancedRmtSig;
	}

	public Boolean getUlQualifiedRmtSig()
	{
		return ulQualifiedRmtSig;
	}

	public void setUlQualifiedRmtSig(Boolean ulQualifiedRmtSig)
	{
		this.ulQualifiedRmtSig = ulQualifiedRmtSig;
	}

	public Boolean getUlQualifiedRmtSeal()
	{
		return ulQualifiedRmtSeal;
	}

	public void setUlQualifiedRmtSeal(Boolean ulQualifiedRmtSeal)
	{
		this.ulQualifiedRmtSeal = ulQualifiedRmtSeal;
	}

	public Boolean getUlIdentification()
	{
		return ulIdentification;
	}

	public void setUlIdentification(Boolean ulIdentification)
	{
		this.ulIdentification = ulIdentification;
	}

	public Boolean getUlSms()
	{
		return ulSms;
	}

	public void setUlSms(Boolean ulSms)
	{
		this.ulSms = ulSms;
	}
}
