/*
 * Holds one sign-up configuration of an org for a use case: paths, group and login type ids as
 * strings, invite duration, switches and language, plus its form items kept outside the attribute
 * list. getValueNamesOfSignUpItemsForUsername walks those items to find which form columns make up
 * the user name, so setSignUpItems must be called before it for a non-empty answer.
 */
package welroren.user.bo;

import java.util.ArrayList;
import java.util.List;

import welroren.secsignersigg.BaseConfig;

/**
 * A sign-up configuration of an organisation for one use case.
 */
public class SignUpConf extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * name, modifiedBy and dateChanged are listed but have no field in this class; signUpItems is
	 * a field but is not listed.
	 */
	private static final String[] attributeNames = {
		"orgId", "name", "usecase", "pubSignUpPath", "userGroupIds", "loginTypeIds", "inviteDuration",
		"enableIdReuse", "enableDiffMail", "eIdIdentActive", "languageCode", "modifiedBy", "dateChanged"
	};

	private Long orgId;
	private Long usecase;
	private Long pubSignUpPath;
	/**
	 * userGroupIds and loginTypeIds are single strings; unlike GroupTemplate, this class offers no
	 * parser for them.
	 */
	private String userGroupIds;
	private String loginTypeIds;
	private Long inviteDuration;
	private Boolean enableIdReuse;
	private Boolean enableDiffMail;
	/**
	 * The field starts with a lower-case e, which is why its accessors are named geteIdIdentActive
	 * and seteIdIdentActive.
	 */
	private Boolean eIdIdentActive;
	private String languageCode;
	/**
	 * transient, so Java serialization drops it and a deserialized object has null here until
	 * setSignUpItems is called.
	 */
	private transient List<SignUpItem> signUpItems;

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

	public Long getUsecase()
	{
		return usecase;
	}

	public void setUsecase(Long usecase)
	{
		this.usecase = usecase;
	}

	public Long getPubSignUpPath()
	{
		return pubSignUpPath;
	}

	public void setPubSignUpPath(Long pubSignUpPath)
	{
		this.pubSignUpPath = pubSignUpPath;
	}

	public String getUserGroupIds()
	{
		return userGroupIds;
	}

	public void setUserGroupIds(String userGroupIds)
	{
		this.userGroupIds = userGroupIds;
	}

	public String getLoginTypeIds()
	{
		return loginTypeIds;
	}

	public void setLoginTypeIds(String loginTypeIds)
	{
		this.loginTypeIds = loginTypeIds;
	}

	public Long getInviteDuration()
	{
		return inviteDuration;
	}

	public void setInviteDuration(Long inviteDuration)
	{
		this.inviteDuration = inviteDuration;
	}

	public Boolean getEnableIdReuse()
	{
		return enableIdReuse;
	}

	public void setEnableIdReuse(Boolean enableIdReuse)
	{
		this.enableIdReuse = enableIdReuse;
	}

	public Boolean getEnableDiffMail()
	{
		return enableDiffMail;
	}

	public void setEnableDiffMail(Boolean enableDiffMail)
	{
		this.enableDiffMail = enableDiffMail;
	}

	public Boolean geteIdIdentActive()
	{
		return eIdIdentActive;
	}

	public void seteIdIdentActive(Boolean eIdIdentActive)
	{
		this.eIdIdentActive = eIdIdentActive;
	}

	public String getLanguageCode()
	{
		return languageCode;
	}

	public void setLanguageCode(String languageCode)
	{
		this.languageCode = languageCode;
	}

	/**
	 * The form items of this configuration; not a column.
	 */
	public List<SignUpItem> getSignUpItems()
	{
		return signUpItems;
	}

	public void setSignUpItems(List<SignUpItem> signUpItems)
	{
		this.signUpItems = signUpItems;
	}

	/**
	 * The column names of the items that make up the user name, in item order.
	 */
	public String[] getValueNamesOfSignUpItemsForUsername()
	{
		List<String> names = new ArrayList<>();
		// A null item list gives an empty array rather than null.
		if (signUpItems != null)
		{
			for (SignUpItem item : signUpItems)
			{
				// Only TRUE counts: items with null or FALSE are skipped, and the order is list
				// order, not columnIndex. Example: items a (TRUE), b (null), c (TRUE) give [a, c].
				// A null element in the list throws NullPointerException.
				if (Boolean.TRUE.equals(item.getForUserName()))
				{
					names.add(item.getColumnName());
				}
			}
		}
		return names.toArray(new String[0]);
	}
}
