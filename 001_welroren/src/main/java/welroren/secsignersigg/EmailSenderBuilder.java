package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * <p>A template mail, made by {@link EmailSender#create(int, String)}: the mail id names its
 * subject and body in the message texts ("mail.&lt;id&gt;.subject", "mail.&lt;id&gt;.body", see
 * {@link MessageSource}), in the language given; the variables fill the placeholders "%NAME%" of
 * both. The mail goes to the addresses and to the e-mail addresses of the SecSign IDs' users.
 */
public class EmailSenderBuilder
{
	private final int mailId;

	private final String language;

	/** The org whose texts are used; null for the server's. */
	private final Long orgId;

	private final List<String> addresses = new ArrayList<>();

	private final List<SecSignID> recipients = new ArrayList<>();

	private final Map<String, String> variables = new LinkedHashMap<>();

	/** The sender the mail goes through; null for the server's. */
	private EmailSender sender;

	EmailSenderBuilder(int mailId, String language, Long orgId)
	{
		this.mailId = mailId;
		this.language = language;
		this.orgId = orgId;
	}

	/**
	 * Adds a recipient address.
	 */
	public EmailSenderBuilder to(String address)
	{
		addresses.add(address);
		return this;
	}

	/**
	 * Adds the user of the SecSign ID as a recipient (the e-mail address of the user's profile).
	 */
	public EmailSenderBuilder setRecipient(SecSignID secSignId)
	{
		recipients.add(secSignId);
		return this;
	}

	/**
	 * Sets the variables (name without or with the '%' around it -&gt; value).
	 */
	public EmailSenderBuilder withParams(Map<String, String> params)
	{
		params.forEach(this::setVariable);
		return this;
	}

	/**
	 * Sets the variables (name without or with the '%' around it -&gt; value, as text).
	 */
	public EmailSenderBuilder withData(Map<String, ?> data)
	{
		data.forEach((name, value) -> setVariable(name, value == null ? "" : String.valueOf(value)));
		return this;
	}

	/**
	 * Sends the mail through the sender (its SMTP server and sender address) instead of the
	 * server's.
	 */
	public EmailSenderBuilder withSender(EmailSender sender)
	{
		this.sender = sender;
		return this;
	}

	public EmailSenderBuilder setVariable(String name, String value)
	{
		variables.put(name.startsWith("%") ? name : "%" + name + "%", value);
		return this;
	}

	/**
	 * Sends the mail with the server's context.
	 *
	 * @throws AuthException with code 17 if a SecSign ID's user has no e-mail address, 10 if the
	 *             address cannot be read
	 * @throws ConfigException if the mail id has no text, or the mail cannot be sent
	 */
	public void send(Connection connection) throws AuthException, ConfigException
	{
		sendMail(RequestContext.current(), connection);
	}

	/**
	 * Sends the mail.
	 *
	 * @return false if the mail id has no text or the mail cannot be sent (logged)
	 * @throws AuthException with code 17 if a SecSign ID's user has no e-mail address, 10 if the
	 *             address cannot be read
	 */
	public boolean send(RequestContext context, Connection connection) throws AuthException
	{
		try
		{
			sendMail(context, connection);
			return true;
		}
		catch (ConfigException e)
		{
			Log.error(e, "Cannot send the mail " + mailId);
			return false;
		}
	}

	private void sendMail(RequestContext context, Connection connection) throws AuthException, ConfigException
	{
		List<String> to = new ArrayList<>(addresses);
		for (SecSignID recipient : recipients)
		{
			to.add(findAddress(recipient, connection));
		}
		MessageSource texts = context.getMessageSource(orgId);
		StringBuilder subject;
		StringBuilder body;
		try
		{
			subject = new StringBuilder(texts.getMessage("mail." + mailId + ".subject", language));
			body = new StringBuilder(texts.getMessage("mail." + mailId + ".body", language));
		}
		catch (MissingResourceException e)
		{
			throw new ConfigException("The mail " + mailId + " has no text (" + e.getKey() + ").", e);
		}
		StringUtils.replacePlaceholders(subject, variables);
		StringUtils.replacePlaceholders(body, variables);
		try
		{
			(sender != null ? sender : new EmailSender(context.getConfiguration())).send(null, to, subject.toString(), body.toString());
		}
		catch (PortalException e)
		{
			throw new ConfigException("Cannot send the mail " + mailId + ": " + e.getMessage(), e);
		}
	}

	private static String findAddress(SecSignID secSignId, Connection connection) throws AuthException
	{
		String email = null;
		try
		{
			IdProfile pattern = new IdProfile();
			pattern.setUserIdId(secSignId.getUserIdId());
			for (IdProfile profile : DaoFactory.getDao(ProfileFactory.class).find(pattern, connection))
			{
				email = profile.getEmailAddress() != null ? profile.getEmailAddress() : email;
			}
		}
		catch (SQLException e)
		{
			throw new AuthException("Cannot read the profile of SecSign ID " + secSignId.getSecSignId() + ": " + e.getMessage(), 10, e);
		}
		if (email == null)
		{
			throw new AuthException("The user of SecSign ID " + secSignId.getSecSignId() + " has no e-mail address.", 17);
		}
		return email;
	}
}
