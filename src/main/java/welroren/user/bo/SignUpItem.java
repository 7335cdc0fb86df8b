/*
 * Describes one column of a sign-up form: the configuration it refers to, its position, name,
 * display alias, and whether it is mandatory or part of the user name.
 */
package welroren.user.bo;

import welroren.secsignersigg.BaseConfig;

/**
 * A field of a sign-up form.
 */
public class SignUpItem extends BaseConfig
{
	private static final long serialVersionUID = 1L;
	private static final String[] attributeNames = {
		"signUpConfId", "columnIndex", "columnName", "columnAlias", "mandatoryColumn", "forUserName"
	};

	/**
	 * Refers by id to a SignUpConf; nothing here checks that the item sits in that configuration's
	 * signUpItems list.
	 */
	private Long signUpConfId;
	/**
	 * Nullable Integer; SignUpConf does not sort by it when building user names, so list order and
	 * this index can differ.
	 */
	private Integer columnIndex;
	private String columnName;
	private String columnAlias;
	private Boolean mandatoryColumn;
	/**
	 * SignUpConf counts an item toward the user name only when this is TRUE; null acts like FALSE
	 * there.
	 */
	private Boolean forUserName;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	public Long getSignUpConfId()
	{
		return signUpConfId;
	}

	public void setSignUpConfId(Long signUpConfId)
	{
		this.signUpConfId = signUpConfId;
	}

	public Integer getColumnIndex()
	{
		return columnIndex;
	}

	public void setColumnIndex(Integer columnIndex)
	{
		this.columnIndex = columnIndex;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	public Boolean getMandatoryColumn()
	{
		return mandatoryColumn;
	}

	public void setMandatoryColumn(Boolean mandatoryColumn)
	{
		this.mandatoryColumn = mandatoryColumn;
	}

	public Boolean getForUserName()
	{
		return forUserName;
	}

	public void setForUserName(Boolean forUserName)
	{
		this.forUserName = forUserName;
	}
}
