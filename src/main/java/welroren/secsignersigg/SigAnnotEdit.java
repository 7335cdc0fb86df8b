package welroren.secsignersigg;

import welroren.bo.SigAnnotation;

/**
 * <p>The common settings of the signature positions a request sets for a step: whether the signer may
 * edit them, the org's annotation settings of the step's action and the portfolio they belong to
 * (null for a template step).
 */
public class SigAnnotEdit
{
	/**
	 * Boxed, so null (not set) stays distinct from false.
	 */
	private Boolean editFlag;
	private SigAnnotation sigAnnotation;
	/**
	 * Boxed, so null can mark a step that has no portfolio.
	 */
	private Long portfolioId;

	public Boolean getEditFlag()
	{
		return editFlag;
	}

	public void setEditFlag(Boolean editFlag)
	{
		this.editFlag = editFlag;
	}

	public SigAnnotation getSigAnnotation()
	{
		return sigAnnotation;
	}

	public void setSigAnnotation(SigAnnotation sigAnnotation)
	{
		this.sigAnnotation = sigAnnotation;
	}

	public Long getPortfolioId()
	{
		return portfolioId;
	}

	public void setPortfolioId(Long portfolioId)
	{
		this.portfolioId = portfolioId;
	}
}
