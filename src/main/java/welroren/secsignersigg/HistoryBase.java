package welroren.secsignersigg;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>What a portfolio history entry of a step's signers records (a delegation, a step added for
 * a signer): the portfolio and the signer it is about; its text goes with the entry.
 */
public abstract class HistoryBase
{
	private WorkflPortfolio portfolio;
	private WflPfStepSigner signer;

	public WorkflPortfolio getPortfolio()
	{
		return portfolio;
	}

	public void setPortfolio(WorkflPortfolio portfolio)
	{
		this.portfolio = portfolio;
	}

	public WflPfStepSigner getSigner()
	{
		return signer;
	}

	public void setSigner(WflPfStepSigner signer)
	{
		this.signer = signer;
	}

	/**
	 * The signer's name as the history shows it: first and last name, else the user name or the
	 * e-mail address.
	 */
	protected static String nameOf(WflPfStepSigner signer)
	{
		// No signer gives an empty name, not null.
		if (signer == null)
		{
			return "";
		}
		String name = StringUtils.join(" ", new String[] { signer.getFirstName(), signer.getLastName() }).trim();
		// A blank first and last name falls back to the user name, then the e-mail address; a null
		// address appears as "null".
		return !name.isEmpty() ? name : signer.getUsername() != null ? signer.getUsername() : String.valueOf(signer.getEmailAddress());
	}

	@Override
	public String toString()
	{
		// Only the signer's name; the portfolio is not part of the text.
		return nameOf(getSigner());
	}
}
