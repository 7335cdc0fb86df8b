package welroren.secsignersigg;

/**
 * <p>What a session found about the access to a portfolio step: whether a check (a one-time code, a
 * password, an eID) is required.
 */
public class AccessState
{
	/**
	 * A Boolean, so it can be null besides true or false; callers must check for null before
	 * unboxing.
	 */
	private Boolean required;
	private Long portfolioId;
	private Long stepId;

	public Boolean getRequired()
	{
		return required;
	}

	public void setRequired(Boolean required)
	{
		this.required = required;
	}

	public Long getPortfolioId()
	{
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId)
	{
		this.portfolioId = portfolioId;
	}

	public Long getStepId()
	{
		return stepId;
	}

	public void setStepId(Long stepId)
	{
		this.stepId = stepId;
	}
}
