package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import welroren.secpki.bo.SmtpCheckClient;
import welroren.secpki.bo.SmtpCheckConfig;
import welroren.user.bo.UserId;

/**
 * The mail rule of the SMTP signature check gateway: the gateway checks the signatures of the
 * mails of a user whose e-mail address is one of the clients of the SMTP check settings of the
 * user's org (compared in any case). The settings are those of the org context, else those stored.
 */
public class SmtpCheckAction implements ActionCallback
{
	private final RequestContext context;
	private final Connection connection;

	public SmtpCheckAction(RequestContext context, Connection connection)
	{
		this.context = context;
		this.connection = connection;
	}

	@Override
	public String getActionName()
	{
		return "SmtpCheck";
	}

	@Override
	public boolean appliesTo(UserId user) throws Exception
	{
		// The org context's settings win, even with an empty client list. The stored settings are
		// read only when the context has none.
		SmtpCheckConfigTO config = context.getOrgContext(user.getOrgId()).getSmtpCheckConfig();
		List<String> clients = new ArrayList<>();
		if (config != null)
		{
			clients.addAll(config.getIgnoredFields());
		}
		else
		{
			// No stored settings for the org means no clients, so the rule does not apply.
			SmtpCheckConfig stored = new SmtpCheckConfigDao(context, null).findByOrgId(user.getOrgId(), connection);
			if (stored != null)
			{
				for (SmtpCheckClient client : new SmtpCheckClientDao(context, null).findByConfigId(stored.getId(), connection))
				{
					clients.add(client.getClient());
				}
			}
		}
		String email = new UserIdRepository(context, null).findEmail(user.getId(), connection);
		// A user without an e-mail address never matches. Addresses are compared ignoring case.
		return email != null && clients.stream().anyMatch(email::equalsIgnoreCase);
	}
}
