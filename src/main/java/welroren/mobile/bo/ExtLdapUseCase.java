/*
 * Pairs a use case type code with a permission code, both nullable Longs set and read as given,
 * and reports these two names through defAttributes.
 */
package welroren.mobile.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A permission (use case) granted to a type of LDAP connector.
 */
public class ExtLdapUseCase extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = { "useCaseType", "permission" };

	private Long useCaseType;
	private Long permission;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getUseCaseType()
	{
		return useCaseType;
	}

	public void setUseCaseType(Long useCaseType)
	{
		this.useCaseType = useCaseType;
	}

	public Long getPermission()
	{
		return permission;
	}

	public void setPermission(Long permission)
	{
		this.permission = permission;
	}
}
