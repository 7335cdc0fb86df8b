package welroren.secsignersigg;

import welroren.user.bo.UserId;

/**
 * The mail rule of the SMTP mail administration: it applies to the users of an org whose org
 * context holds stored mail admin settings (settings with an id). It reads no database.
 */
public class MailAdminAction implements ActionCallback
{
	private final RequestContext context;

	public MailAdminAction(RequestContext context)
	{
		this.context = context;
	}

	@Override
	public String getActionName()
	{
		return "MailAdmin";
	}

	@Override
	public boolean appliesTo(UserId user)
	{
		SmtpSettings settings = context.getOrgContext(user.getOrgId()).getMailAdminConfig();
		// The rule applies only when settings exist and carry an id, meaning they were stored.
		return settings != null && settings.getId() != null;
	}
}
