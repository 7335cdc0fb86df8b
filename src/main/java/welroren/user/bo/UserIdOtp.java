/*
 * Keeps one one-time password row: the user id and org it was issued for, a numeric use case, and
 * an email address.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A one-time password issued to a user id for a use case.
 */
public class UserIdOtp extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * dateCreated is listed as an attribute but has no field in this class.
	 */
	private static final String[] attributeNames = { "userIdId", "usecase", "otp", "orgId", "email", "dateCreated" };

	private Long userIdId;
	private Long usecase;
	/**
	 * The value is stored and returned exactly as given; this class does not check its form.
	 */
	private String otp;
	private Long orgId;
	private String email;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public Long getUsecase()
	{
		return usecase;
	}

	public void setUsecase(Long usecase)
	{
		this.usecase = usecase;
	}

	public String getOtp()
	{
		return otp;
	}

	public void setOtp(String otp)
	{
		this.otp = otp;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}
}
