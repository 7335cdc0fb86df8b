/*
 * Carries one encryption condition with its id and position, and turns into the business object
 * through TransferObject.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailEncrCon;

/**
 * <p>A condition under which the SMTP proxy encrypts an org's mails, with its position.
 */
public class EmailEncrConTO extends TransferObject
{
	private static final long serialVersionUID = 1L;

	private Long id;
	private String condition;
	/**
	 * Boxed, so it is null when no position was set.
	 */
	private Integer conditionIndex;

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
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

	/**
	 * Fills a new EmailEncrCon from this object, so each call gives a separate object.
	 */
	public EmailEncrCon toEmailEncrCon()
	{
		return TransferObject.toBusinessObject(this, new EmailEncrCon());
	}
}
