package welroren.secsignersigg;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * <p>A status event of a portfolio (started, step signed, finished, ...), by its status code (see
 * {@link PortfolioTypeUtils}), with the message stored with the status and, where the event has
 * one, its reason (e.g. why a signer rejected) and who gave it.
 */
public class PortfolioStatus
{
	private final int code;
	private final String message;
	private final String reason;
	private final String reasonSigner;

	protected PortfolioStatus(int code)
	{
		this(code, null, null, null);
	}

	protected PortfolioStatus(int code, String message, String reason, String reasonSigner)
	{
		this.code = code;
		this.message = message;
		this.reason = reason;
		this.reasonSigner = reasonSigner;
	}

	public static PortfolioStatus fromCode(int code)
	{
		return new PortfolioStatus(code);
	}

	/**
	 * The status of the portfolio with the message (the reason of the event).
	 */
	public static PortfolioStatus fromPortfolio(WorkflPortfolio portfolio, int code, String message)
	{
		// The message is stored as the reason too, so hasReason is true whenever a non-blank
		// message is given.
		return new PortfolioStatus(code, message, message, null);
	}

	/**
	 * The status of the portfolio without message.
	 */
	public static PortfolioStatus fromPortfolio(WorkflPortfolio portfolio, int code)
	{
		return fromPortfolio(portfolio, code, null);
	}

	/**
	 * The status with the reason given by the signer.
	 */
	public static PortfolioStatus withReason(int code, String reason, String reasonSigner)
	{
		// The reason is kept as the message as well, so getMessage and getReason give the same
		// text.
		return new PortfolioStatus(code, reason, reason, reasonSigner);
	}

	public int getCode()
	{
		return code;
	}

	/** The status code. */
	public int getStatus()
	{
		// The same value as getCode.
		return code;
	}

	/** The message stored with the status, or null. */
	public String getMessage()
	{
		return message;
	}

	public boolean hasReason()
	{
		// A reason of only blanks counts as none.
		return reason != null && !reason.isBlank();
	}

	public String getReason()
	{
		return reason;
	}

	/** The name of who gave the reason, or null. */
	public String getReasonSigner()
	{
		return reasonSigner;
	}

	/**
	 * Whether the event is an action of a user (a step signed or processed, a rejection, a
	 * cancel, a delegation), not one of the system (start, error, expiry).
	 */
	public boolean isUserAction()
	{
		// Every code not listed, unknown ones included, counts as a system event.
		switch (code)
		{
			case 3:
			case 4:
			case 11:
			case 19:
			case 26:
			case 29:
			case 35:
			case 36:
				return true;
			default:
				return false;
		}
	}
}
