/*
 * Stores one mail encryption condition of an organisation as a BaseConfig record: the organisation
 * id, the userIdId, the condition text and its index. Fields are plain getters and setters with no
 * checks.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A condition under which mails of an organisation are encrypted, at its index in the ordered list.
 */
public class EmailEncrCon extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Lists each field name in declaration order; keep it matched to the fields.
	 */
	private static final String[] attributeNames = { "orgId", "userIdId", "condition", "conditionIndex" };

	private Long orgId;
	private Long userIdId;
	private String condition;
	/**
	 * Boxed, so null means no index has been set; no range or uniqueness is checked.
	 */
	private Integer conditionIndex;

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

	public Long getUserIdId()
	{
		return userIdId;
	}

	public void setUserIdId(Long userIdId)
	{
		this.userIdId = userIdId;
	}

	public String getCondition()
	{
		return condition;
	}

	public void setCondition(String condition)
	{
		this.condition = condition;
	}

	public Integer getConditionIndex()
	{
		return conditionIndex;
	}

	public void setConditionIndex(Integer conditionIndex)
	{
		this.conditionIndex = conditionIndex;
	}
}
