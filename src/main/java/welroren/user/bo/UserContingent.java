/*
 * Keeps one contingent row: the org and tenant it belongs to, an admin id, an invite code and a
 * flag saying whether an assignment needs confirming.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A contingent of signatures shared by the users assigned to it.
 */
public class UserContingent extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * These are the stored attributes in order. dateCreated and createdBy are listed, but this
	 * class declares no field for either.
	 */
	private static final String[] attributeNames = {
		"orgId", "admin", "tenantId", "invitecode", "confirmRequired", "dateCreated", "createdBy"
	};

	private Long orgId;
	private Long admin;
	private Long tenantId;
	private String invitecode;
	private Boolean confirmRequired;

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

	public Long getAdmin()
	{
		return admin;
	}

	public void setAdmin(Long admin)
	{
		this.admin = admin;
	}

	public Long getTenantId()
	{
		return tenantId;
	}

	public void setTenantId(Long tenantId)
	{
		this.tenantId = tenantId;
	}

	public String getInvitecode()
	{
		return invitecode;
	}

	public void setInvitecode(String invitecode)
	{
		this.invitecode = invitecode;
	}

	public Boolean getConfirmRequired()
	{
		return confirmRequired;
	}

	public void setConfirmRequired(Boolean confirmRequired)
	{
		this.confirmRequired = confirmRequired;
	}

	/**
	 * Returns the inherited id under the contingent's own name, so it always equals getId() for
	 * the same object.
	 */
	public Long getUserContingentId()
	{
		return getId();
	}
}
