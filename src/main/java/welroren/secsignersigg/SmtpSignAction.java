package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import welroren.secpki.bo.SmtpSignClients;
import welroren.secpki.bo.SmtpSignConfig;
import welroren.user.bo.UserId;

/**
 * The mail rule of the SMTP signing gateway: the gateway signs the mails of a user whose e-mail
 * address is one of the clients of the SMTP sign settings of the user's org (compared in any
 * case). The settings are those of the org context, else those stored.
 */
public class SmtpSignAction implements ActionCallback
{
	private final RequestContext context;
	private final Connection connection;

	public SmtpSignAction(RequestContext context, Connection connection)
	{
		this.context = context;
		this.connection = connection;
	}

	@Override
	public String getActionName()
	{
		return "SmtpSign";
	}

	@Override
	public boolean appliesTo(UserId user) throws Exception
	{
		// The org context wins whenever it holds a config, even one with no clients; only a null
		// config falls back to the stored rows.
		SmtpSignConfigTO config = context.getOrgContext(user.getOrgId()).getSmtpSignConfig();
		List<String> clients = new ArrayList<>();
		if (config != null)
		{
			clients.addAll(config.getFieldNames());
		}
		else
		{
			// The fallback only reads and never creates settings, so an org without any has no
			// clients and nobody matches.
			SmtpSignConfig stored = new SmtpSignConfigDao(context, null).findByOrgId(user.getOrgId(), connection);
			if (stored != null)
			{
				for (SmtpSignClients client : new SmtpSignClientsDao(context, null).findByConfigId(stored.getId(), connection))
				{
					clients.add(client.getClient());
				}
			}
		}
		String email = new UserIdRepository(context, null).findEmail(user.getId(), connection);
		// A user without an e-mail never matches; the comparison ignores case but does not trim
		// spaces.
		return email != null && clients.stream().anyMatch(email::equalsIgnoreCase);
	}
}
