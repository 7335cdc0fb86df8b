/*
 * Stores a former encryption condition as a BaseConfig record: the condition id, the organisation
 * id, the condition text and its index. It mirrors EmailEncrCon but carries conditionId in place
 * of userIdId.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A former encryption condition, kept when the list is replaced.
 */
public class EmailEncrConHist extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	/**
	 * Names each field in declaration order, with conditionId first.
	 */
	private static final String[] attributeNames = { "conditionId", "orgId", "condition", "conditionIndex" };

	/**
	 * Null until set, like the other boxed fields here.
	 */
	private Long conditionId;
	private Long orgId;
	private String condition;
	private Integer conditionIndex;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getConditionId()
	{
		return conditionId;
	}

	public void setConditionId(Long conditionId)
	{
		this.conditionId = conditionId;
	}

	public Long getOrgId()
	{
		return orgId;
	}

	public void setOrgId(Long orgId)
	{
		this.orgId = orgId;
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
