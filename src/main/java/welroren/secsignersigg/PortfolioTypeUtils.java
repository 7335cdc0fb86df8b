package welroren.secsignersigg;

/**
 * <p>The codes of the portfolios' statuses and states, and of their types.
 *
 * <p>Status (the last event): 1 new, 2 started, 3 finished, 4 rejected, 5 error, 6 in progress, 7
 * locked (being edited), 8 signature error, 9 seal error, 11 finished with the last step, 19
 * canceled, 24 waiting for the virus scan, 25 documents removed by the virus scan, 26 delegated, 29
 * check step added, 33 expired, 35 step signed, 36 step processed, 41 start failed, 45 revoked (its
 * documents, after it finished).
 *
 * <p>State (where the portfolio stands): 1 not yet started (draft), 6 running (pending), 2 finished, 3 canceled, 4 failed, 51
 * scheduled to start.
 */
public final class PortfolioTypeUtils
{
	/**
	 * State codes share numbers with status codes but not meanings: state 2 is finished, while
	 * status 2 is started.
	 */
	public static final int STATE_DRAFT = 1;
	public static final int STATE_RUNNING = 6;
	public static final int STATE_FINISHED = 2;
	public static final int STATE_CANCELED = 3;
	public static final int STATE_FAILED = 4;
	public static final int STATE_SCHEDULED = 51;

	/** The status of a finished portfolio whose documents were revoked. */
	public static final int STATUS_REVOKED = 45;

	/** The states of portfolios that are still to be worked on. */
	public static final Integer[] ACTIVE_STATES = { STATE_RUNNING, STATE_SCHEDULED };

	/** The history statuses that end a step. */
	public static final Integer[] FINISHED_STATES = { 3, 11, 35, 36 };

	/** The history statuses a document history is read from. */
	public static final Integer[] HISTORY_FILTER = { 2, 3, 11, 26, 29, 35, 36 };

	/** The portfolio types: 0 workflow, 1 direct signature, 2 seal, 3 bulk signature. */
	private static final int MAX_TYPE = 3;

	private PortfolioTypeUtils()
	{
	}

	/**
	 * The name of the status (or state) code, e.g. "finished"; "status 17" for an unknown one.
	 */
	public static String toName(Integer code)
	{
		// A null code gets "none", not "status null".
		if (code == null)
		{
			return "none";
		}
		// One switch serves both statuses and states. Where the numbers overlap, the status name
		// wins, so state 2 comes back as "started". Only 0 and 51 name states alone.
		switch (code.intValue())
		{
			case 0:
				return "draft";
			case 1:
				return "new";
			case 2:
				return "started";
			case 3:
				return "finished";
			case 4:
				return "rejected";
			case 5:
				return "error";
			case 6:
				return "in progress";
			case 7:
				return "locked";
			case 8:
				return "signature error";
			case 9:
				return "seal error";
			case 11:
				return "finished with last step";
			case 19:
				return "canceled";
			case 24:
				return "waiting for virus scan";
			case 25:
				return "documents removed by virus scan";
			case 26:
				return "delegated";
			case 29:
				return "check step added";
			case 33:
				return "expired";
			case 35:
				return "step signed";
			case 36:
				return "step processed";
			case 41:
				return "start failed";
			case 45:
				return "revoked";
			case 51:
				return "scheduled";
			default:
				// An unlisted code gives its number, e.g. 17 gives "status 17".
				return "status " + code;
		}
	}

	/**
	 * The state a portfolio is in after the status.
	 */
	public static int toPortfolioState(int status)
	{
		// Revoked (45) maps to finished because it follows a finished portfolio. The three groups
		// share no code, so the order of these checks does not change the result.
		if (isFinished(status) || status == STATUS_REVOKED)
		{
			return STATE_FINISHED;
		}
		if (isCanceled(status))
		{
			return STATE_CANCELED;
		}
		if (isError(status))
		{
			return STATE_FAILED;
		}
		// Any other code, such as 24, 26 or an unknown one, counts as running (6). Only status 1
		// maps to draft.
		return status == 1 ? STATE_DRAFT : STATE_RUNNING;
	}

	public static boolean isFinished(int status)
	{
		return status == 3 || status == 11;
	}

	public static boolean isCanceled(int status)
	{
		return status == 4 || status == 19 || status == 33;
	}

	public static boolean isError(int status)
	{
		return status == 5 || status == 8 || status == 9 || status == 25 || status == 41;
	}

	/**
	 * Whether the status ends the portfolio (finished, canceled or failed).
	 */
	public static boolean isClosedStatus(Integer status)
	{
		// Null is not closed. Unlike toPortfolioState, revoked (45) is not counted here.
		return status != null && (isFinished(status) || isCanceled(status) || isError(status));
	}

	/**
	 * Whether the state is one a portfolio does not leave (finished, canceled, failed).
	 */
	public static boolean isFinalState(int state)
	{
		return state == STATE_FINISHED || state == STATE_CANCELED || state == STATE_FAILED;
	}

	/**
	 * Whether the portfolio of the state has ended.
	 */
	public static boolean isEnded(int state)
	{
		return isFinalState(state);
	}

	/**
	 * Whether portfolios of the status are left out of the users' lists: drafts not yet started.
	 */
	public static boolean isExcludedFromList(Integer status)
	{
		// A null status is excluded as well.
		return status == null || status.intValue() == 1;
	}

	/**
	 * Whether portfolios of the status are hidden in lists: those waiting for the virus scan.
	 */
	public static boolean isHiddenStatus(int status)
	{
		return status == 24;
	}

	/**
	 * Whether the type is one of the portfolio types.
	 */
	public static boolean isTypeSupported(Integer type)
	{
		// The range is inclusive on both ends: 0 through MAX_TYPE (3). Null is rejected.
		return type != null && type.intValue() >= 0 && type.intValue() <= MAX_TYPE;
	}

	/**
	 * Whether portfolios of the type keep revisions of their documents (workflows and bulk
	 * signatures, not direct signatures and seals).
	 */
	public static boolean supportsRevisions(int type)
	{
		return type == 0 || type == 3;
	}
}
