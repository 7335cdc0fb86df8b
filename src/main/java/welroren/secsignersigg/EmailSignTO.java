/*
 * Carries one signing condition between layers as plain properties, all nullable boxed values, and
 * turns itself into an EmailSignCon on request, with TransferObject doing the mapping.
 */
package welroren.secsignersigg;

import welroren.secpki.bo.EmailSignCon;

/**
 * <p>A condition under which the SMTP signing proxy signs an org's mails, with its position and
 * flags (4: mandatory).
 */
public class EmailSignTO extends TransferObject
{
	private static final long serialVersionUID = 1L;

	private Long id;
	private String condition;
	private Integer conditionIndex;
	private Integer flags;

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

	public Integer getFlags()
	{
		return flags;
	}

	public void setFlags(Integer flags)
	{
		this.flags = flags;
	}

	/**
	 * Passes this object and a new EmailSignCon to TransferObject.toBusinessObject and returns
	 * that helper's result, so each call gives a separate EmailSignCon.
	 */
	public EmailSignCon toEmailSignCon()
	{
		return TransferObject.toBusinessObject(this, new EmailSignCon());
	}
}
