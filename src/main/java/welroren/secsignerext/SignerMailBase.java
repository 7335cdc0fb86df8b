package welroren.secsignerext;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * <p>A mail to a signer of a portfolio: to whom, about which portfolio and, where it has one, which
 * workstep; and what kind of mail it is: a delegation (the signer was delegated in the workstep), a
 * reminder, or the notice that the workflow was edited. Without any of them it is the invitation to
 * sign, or, for a signer marked to be informed, the notice about the signer's signature.
 */
public abstract class SignerMailBase
{
	private final WorkflStepSigner signer;
	private final WorkflPortfolio portfolio;
	private final WorkstepInfo workstep;
	private final boolean delegation;
	private final boolean reminder;
	private final boolean edit;

	protected SignerMailBase(WorkflStepSigner signer, WorkflPortfolio portfolio, WorkstepInfo workstep, boolean delegation, boolean reminder,
			boolean edit)
	{
		this.signer = signer;
		this.portfolio = portfolio;
		this.workstep = workstep;
		this.delegation = delegation;
		this.reminder = reminder;
		this.edit = edit;
	}

	protected SignerMailBase(WorkflStepSigner signer, WorkflPortfolio portfolio, boolean delegation, boolean reminder, boolean edit)
	{
		this(signer, portfolio, null, delegation, reminder, edit);
	}

	public WorkflStepSigner getSigner()
	{
		return signer;
	}

	public WorkflPortfolio getPortfolio()
	{
		return portfolio;
	}

	/**
	 * The workstep the mail is about (for a delegation: the step of the delegation), or null.
	 */
	public WorkstepInfo getDelegation()
	{
		// Returned whatever kind the mail is; null when the mail was built without a workstep.
		return workstep;
	}

	public boolean isDelegation()
	{
		return delegation;
	}

	public boolean isReminder()
	{
		return reminder;
	}

	public boolean isEdit()
	{
		return edit;
	}

	/**
	 * Whether the mail is the notice to a signer marked to be informed (its step signer's
	 * "toBeInformed"), not a delegation, reminder or edit.
	 */
	public boolean isInform()
	{
		// Any of the three flags rules the notice out. A signer that is not a WflPfStepSigner, or
		// whose flag is null, is never informed.
		return !delegation && !reminder && !edit && signer instanceof WflPfStepSigner
				&& Boolean.TRUE.equals(((WflPfStepSigner) signer).isToBeInformed());
	}
}
