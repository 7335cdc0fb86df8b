package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.UUID;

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

	/** The start of the keys of the mail's texts: "mail." (see {@link EmailSender#create}) or "workflow.mail." (see {@link EmailSender#forTemplate}). */
	private final String textKey;

	private final List<String> addresses = new ArrayList<>();

	private final List<SecSignID> recipients = new ArrayList<>();

	private final Map<String, String> variables = new LinkedHashMap<>();

	/** The markers of the blocks to remove from the texts. */
	private final Set<String> removedBlocks = new LinkedHashSet<>();

	private MailAttachments attachments;

	/** The email group the mail is sent for; its org's texts are used. */
	private Long contextId;

	private String subjectText;

	private String bodyText;

	private String htmlText;

	/** The mail as it was sent. */
	private MailMessage sent;

	EmailSenderBuilder(int mailId, String language, Long orgId)
	{
		this(mailId, language, orgId, "mail.");
	}

	EmailSenderBuilder(int mailId, String language, Long orgId, String textKey)
	{
		this.mailId = mailId;
		this.language = language;
		this.orgId = orgId;
		this.textKey = textKey;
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
	 * Sets the variables (see {@link #withParams(Map)}).
	 */
	public EmailSenderBuilder withPatterns(Map<String, String> patterns)
	{
		return patterns == null ? this : withParams(patterns);
	}

	/**
	 * Sets the variables of the custom patterns (each a JSON object of names and values, see
	 * {@link EmailPatternDao}).
	 */
	public EmailSenderBuilder withPatternList(List<String> patterns)
	{
		for (String pattern : patterns)
		{
			for (Map.Entry<String, Object> entry : AbstractRestHandler.fromJson(pattern).entrySet())
			{
				setVariable(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
			}
		}
		return this;
	}

	/**
	 * Adds the recipient's address.
	 */
	public EmailSenderBuilder withRecipient(SignerIdentity recipient)
	{
		if (recipient != null && recipient.getEmailAddress() != null)
		{
			addresses.add(recipient.getEmailAddress());
		}
		return this;
	}

	/**
	 * The markers ("%NAME%") of the blocks removed from the texts: the text from a marker to its
	 * next occurrence. The other markers are removed alone, keeping their blocks.
	 */
	public EmailSenderBuilder withDocuments(Set<String> markers)
	{
		if (markers != null)
		{
			removedBlocks.addAll(markers);
		}
		return this;
	}

	/**
	 * The files attached to the mail (none when they are link only).
	 */
	public EmailSenderBuilder withAttachments(MailAttachments attachments)
	{
		this.attachments = attachments;
		return this;
	}

	/**
	 * The email group the mail is sent for: the texts of its org are used.
	 */
	public EmailSenderBuilder withContextId(Long contextId)
	{
		this.contextId = contextId;
		return this;
	}

	/** The subject instead of the template's. */
	public EmailSenderBuilder withSubject(String subject)
	{
		this.subjectText = subject;
		return this;
	}

	/** The text instead of the template's. */
	public EmailSenderBuilder withText(String text)
	{
		this.bodyText = text;
		return this;
	}

	/** The HTML of the mail (sent as the alternative to the text). */
	public EmailSenderBuilder withHtml(String html)
	{
		this.htmlText = html;
		return this;
	}

	/**
	 * The mail as it was sent (its message id, recipients and subject).
	 *
	 * @throws IllegalStateException if the mail was not sent
	 */
	public MailMessage build()
	{
		if (sent == null)
		{
			throw new IllegalStateException("The mail " + mailId + " was not sent.");
		}
		return sent;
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
		Long textsOrg = orgId;
		if (contextId != null)
		{
			try
			{
				welroren.bo.EMailGroup group = DaoFactory.getDao(EMailGroupDao.class).findById(contextId, connection);
				textsOrg = group != null && group.getOrgId() != null ? group.getOrgId() : orgId;
			}
			catch (SQLException e)
			{
				throw new ConfigException("Cannot read the email group " + contextId + " of the mail " + mailId + ": " + e.getMessage(), e);
			}
		}
		MessageSource texts = context.getMessageSource(textsOrg);
		StringBuilder subject;
		StringBuilder body;
		try
		{
			subject = new StringBuilder(subjectText != null ? subjectText : texts.getMessage(textKey + mailId + ".subject", language));
			body = new StringBuilder(bodyText != null ? bodyText : texts.getMessage(textKey + mailId + ".body", language));
		}
		catch (MissingResourceException e)
		{
			throw new ConfigException("The mail " + mailId + " has no text (" + e.getKey() + ").", e);
		}
		StringBuilder html = htmlText == null ? null : new StringBuilder(htmlText);
		for (StringBuilder part : html == null ? List.of(subject, body) : List.of(subject, body, html))
		{
			removeBlocks(part);
			StringUtils.replacePlaceholders(part, variables);
		}
		String messageId = "<" + UUID.randomUUID() + "@" + getClass().getPackageName() + ">";
		try
		{
			List<SignedContent> files = attachments == null || attachments.isLinkOnly() ? null : attachments;
			new EmailSender(context.getConfiguration()).send(null, to, subject.toString(), body.toString(), html == null ? null : html.toString(), files, messageId);
		}
		catch (PortalException e)
		{
			throw new ConfigException("Cannot send the mail " + mailId + ": " + e.getMessage(), e);
		}
		sent = new MailMessage(messageId, to, subject.toString());
	}

	/**
	 * Removes the blocks of the removed markers (from a marker to its next occurrence, or to the
	 * end), then the other markers of blocks ("%REMOVE_...%") alone.
	 */
	private void removeBlocks(StringBuilder text)
	{
		for (String marker : removedBlocks)
		{
			int start;
			while ((start = text.indexOf(marker)) >= 0)
			{
				int end = text.indexOf(marker, start + marker.length());
				text.delete(start, end < 0 ? text.length() : end + marker.length());
			}
		}
		int start;
		while ((start = text.indexOf("%REMOVE_")) >= 0)
		{
			int end = text.indexOf("%", start + 1);
			if (end < 0)
			{
				break;
			}
			text.delete(start, end + 1);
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
