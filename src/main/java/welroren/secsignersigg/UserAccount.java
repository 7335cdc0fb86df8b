package welroren.secsignersigg;

/**
 * <p>A user account of the portal, as the workflows see it.
 */
public class UserAccount
{
	/**
	 * The roles a user has in a workflow, which decide the links and texts of the user's mails.
	 */
	public enum Role
	{
		/** The user who started the workflow. */
		WORKFLOW_STARTER,
		/** A manager of the workflow. */
		WORKFLOW_MANAGER,
		/** An observer of the workflow. */
		WORKFLOW_OBSERVER,
		/** A signer who is a user of the portal. */
		SIGNER,
		/** A signer who is no user of the portal (reached by e-mail). */
		EXTERN_SIGNER,
		/** The recipient of a closure mail at the end of the workflow. */
		CLOSURE
	}
}
