package welroren.secsignersigg;

/**
 * <p>The kinds of approvals a portfolio may wait for: 1 the starter's approval of the start, 2 a
 * manager's approval of the result, 3 the approval of a changed signer.
 */
public final class ApprovalTypes
{
	private ApprovalTypes()
	{
	}

	/**
	 * The name of the approval type, e.g. "start"; "approval 9" for an unknown one.
	 */
	public static String nameOf(int approvalType)
	{
		switch (approvalType)
		{
			case 1:
				return "start";
			case 2:
				return "result";
			case 3:
				return "signer change";
			// Unknown types never throw; 9 gives "approval 9".
			default:
				return "approval " + approvalType;
		}
	}
}
