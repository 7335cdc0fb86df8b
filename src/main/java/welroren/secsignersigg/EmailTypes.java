package welroren.secsignersigg;

import java.util.Set;

/**
 * <p>The types of the server's template mails, by mail id: the mails of workflows, among them
 * those sent when a workflow has ended (the status mails to starters, signers and external
 * signers) and those that ask a signer to sign (invitation, delegation, reminder).
 */
public final class EmailTypes
{
	/** The mail of an admin notification. */
	public static final int NOTIFICATION = 0;

	/** The invitation of a workflow's signer. */
	public static final int INVITATION = 23;

	/** The reminder of a workflow's signer. */
	public static final int REMINDER = 36;

	/**
	 * Type IDs of workflow mails; EmailTemplate.of picks WorkflowEmailTemplate for these.
	 */
	private static final Set<Integer> WORKFLOW = Set.of(18, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 34, 35, 36, 38, 39, 40, 41, 51, 52, 53, 62, 64,
			69, 70);

	/**
	 * Every ID here is also in WORKFLOW, so isWorkflowEnd being true implies isWorkflow is true.
	 */
	private static final Set<Integer> WORKFLOW_END = Set.of(24, 25, 26, 27, 28, 29, 31, 32, 51, 52, 53);

	/**
	 * 34 sits between the named invitation and reminder; all three are also workflow types.
	 */
	private static final Set<Integer> SIGNING = Set.of(INVITATION, 34, REMINDER);

	private EmailTypes()
	{
	}

	public static boolean isWorkflow(Integer typeId)
	{
		// A null type ID is never a workflow type.
		return typeId != null && WORKFLOW.contains(typeId);
	}

	public static boolean isWorkflowEnd(Integer typeId)
	{
		return typeId != null && WORKFLOW_END.contains(typeId);
	}

	/**
	 * Whether the mail asks its recipient to sign, in the sequence of a workflow's signers: it
	 * names the signers before and after, and it must hold the link to sign.
	 */
	public static boolean isSigning(Integer typeId)
	{
		return typeId != null && SIGNING.contains(typeId);
	}
}
