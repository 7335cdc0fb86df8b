package welroren.secsignersigg;

/**
 * <p>The kinds of workflow mails, as the mail history (WflEmailHistory) records them by their code.
 */
public enum EmailHistoryType
{
	/**
	 * The codes are stored in the history rows. Changing or reusing a code changes how existing
	 * rows are read.
	 */
	INFORM_SIGNER_ABOUT_SIGNATURE(1),
	INFORM_EXTERNAL_SIGNATURE(2),
	REMIND_USER_ABOUT_SIGNATURE(3),
	REMIND_EXTERNAL_SIGNATURE(4),
	INFORM_SIGNER_ABOUT_DELEGATION(5),
	INFORM_EXTERNAL_ABOUT_DELEGATION(6),
	WORKFLOW_EDITED(7),
	WORKFLOWSTATUS_CHANGED(8),
	CLOSURE(9),
	INFORM_EXTERNAL_ABOUT_DOWNLOAD(10),
	INFORM_STARTER_ABOUT_DELETION(11),
	INACTIVE_PORTFOLIOS(12),
	WORKFLOW_APPROVAL_NEEDED(13),
	WAITING_FOR_PLACEHOLDERS(14),
	INFORM_STARTER_ABOUT_EID_MISMATCH(15);

	/** The code the history stores. */
	public final int code;

	EmailHistoryType(int code)
	{
		this.code = code;
	}

	/**
	 * The kind with the code, or null.
	 */
	public static EmailHistoryType fromCode(Integer code)
	{
		for (EmailHistoryType type : values())
		{
			// A null code matches no kind, so fromCode(null) returns null.
			if (code != null && type.code == code.intValue())
			{
				return type;
			}
		}
		return null;
	}
}
