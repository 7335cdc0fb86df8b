package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * What a document of a signature process is signed for: the portfolio and step it belongs to (none
 * for a document signed outside a workflow) and the number of signers the step allows.
 */
public class SignatureProfile
{
	/**
	 * All three stay null until set; a new profile is the empty item a process falls back to.
	 */
	private WorkflPortfolio portfolio;
	private WorkflPfStep step;
	private Integer signerLimit;

	public WorkflPortfolio getPortfolio()
	{
		return portfolio;
	}

	public void setPortfolio(WorkflPortfolio portfolio)
	{
		this.portfolio = portfolio;
	}

	public WorkflPfStep getStep()
	{
		return step;
	}

	public void setStep(WorkflPfStep step)
	{
		this.step = step;
	}

	public Integer getSignerLimit()
	{
		return signerLimit;
	}

	public void setSignerLimit(Integer signerLimit)
	{
		this.signerLimit = signerLimit;
	}

	/**
	 * The name shown for the profile: the portfolio's name; null without a portfolio.
	 */
	public String getDisplayName()
	{
		return portfolio == null ? null : portfolio.getName();
	}

	/**
	 * The workflow action type of the step the document is signed in (its action's default
	 * alternative), or null without a step.
	 */
	public Integer getActionType(Connection connection) throws SQLException
	{
		// No database query is made without a step or its requirement.
		if (step == null || step.getRequirementId() == null)
		{
			return null;
		}
		Long actionType = new StepRequirementDao(RequestContext.current(), DbContext.current()).getActionTypeId(step.getRequirementId(), connection);
		// Narrowed to int, so a value beyond the int range wraps; for example, 4294967297 becomes
		// 1.
		return actionType == null ? null : Integer.valueOf(actionType.intValue());
	}
}
