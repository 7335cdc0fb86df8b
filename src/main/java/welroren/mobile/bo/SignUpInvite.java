/*
 * Holds one sign-up invitation of an organisation: the sign-up configuration it belongs to, the
 * invited email, its one-time password, a state code, who accepted it and when it was last
 * modified. Each value is a nullable field with plain accessors.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignersigg.BaseConfig;

/**
 * An invitation to sign up, reached by its one-time password (0/5 active, 2 cancelled, 4 requested).
 */
public class SignUpInvite extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"orgId", "signUpConfigId", "email", "otp", "state", "acceptedBy", "modifiedDate", "dateCreated",
		"createdBy", "modifiedBy"
	};

	private Long orgId;
	private Long signUpConfigId;
	private String email;
	private String otp;
	/**
	 * A Long state code from the class comment, e.g. 2 after cancelling; both 0 and 5 mean active,
	 * so a test for an active invite has to accept either.
	 */
	private Long state;
	private Long acceptedBy;
	/**
	 * A mutable Date shared with the caller: the setter keeps the caller's object and the getter
	 * returns it.
	 */
	private Date modifiedDate;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public Long getSignUpConfigId()
	{
		return signUpConfigId;
	}

	public void setSignUpConfigId(Long signUpConfigId)
	{
		this.signUpConfigId = signUpConfigId;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getOtp()
	{
		return otp;
	}

	public void setOtp(String otp)
	{
		this.otp = otp;
	}

	public Long getState()
	{
		return state;
	}

	public void setState(Long state)
	{
		this.state = state;
	}

	public Long getAcceptedBy()
	{
		return acceptedBy;
	}

	public void setAcceptedBy(Long acceptedBy)
	{
		this.acceptedBy = acceptedBy;
	}

	public Date getModifiedDate()
	{
		return modifiedDate;
	}

	public void setModifiedDate(Date modifiedDate)
	{
		this.modifiedDate = modifiedDate;
	}
}
