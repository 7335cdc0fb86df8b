package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

import welroren.bo.EMailGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WorkflowConf;

/**
 * <p>A template mail, made by {@link EmailSender#create(int, String)}: the mail id names its
 * subject and body in the message texts ("mail.&lt;id&gt;.subject", "mail.&lt;id&gt;.body", see
 * {@link MessageSource}), in the language given; the variables fill the placeholders "%NAME%" of
 * both. The mail goes to the addresses and to the e-mail addresses of the SecSign IDs' users.
 *
 * <p>A themed mail, made by {@link EmailSender#forTemplate(int, String, Long)}, is sent as HTML
 * ({@link EmailHtmlBuilder}) in the look and with the texts of the org's email group: the mail's
 * group ({@link #withContextId}), else the org's default group, else the org's default theme. An invitation and a reminder take their subject and body from the group's theme,
 * other mails from the message texts ("workflow.mail.&lt;id&gt;.subject", ".body" of a workflow's mail, else "mail.&lt;id&gt;..."); {@link #withSubject}, {@link #withText} and
 * {@link #withHtml} replace them.
 */
public class EmailSenderBuilder
{
	private final int mailId;

	private final String language;

	/** The org whose texts are used; null for the server's. */
	private final Long orgId;

	/**
	 * Kept apart from the list built at send time, so sending twice does not pile up addresses
	 * here.
	 */
	private final List<String> addresses = new ArrayList<>();

	private final List<SecSignID> recipients = new ArrayList<>();

	/**
	 * Insertion-ordered. Setting a name again replaces its value but keeps its first position.
	 */
	private final Map<String, String> variables = new LinkedHashMap<>();

	private boolean themed;

	private Long contextId;

	private EmailRecipient recipient;

	private final Set<String> removedPlaceholders = new HashSet<>();

	private String subject;

	private String text;

	private String html;

	private String messageId;

	/** The sender the mail goes through; null for the server's. */
	private EmailSender sender;

	private MailAttachments attachments;

	/** The addresses the themed mail was sent to. */
	private List<String> sentTo;

	/** The subject of the themed mail sent. */
	private String sentSubject;

	/**
	 * Package-private: a builder is made only through the factories of EmailSender.
	 */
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
		// A null value becomes "", not "null".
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
		// Only the leading '%' is checked. "NAME" becomes "%NAME%", and a name starting with '%'
		// is kept exactly as given.
		variables.put(name.startsWith("%") ? name : "%" + name + "%", value);
		return this;
	}

	EmailSenderBuilder themed()
	{
		themed = true;
		return this;
	}

	/**
	 * Sets variables, as {@link #withParams}.
	 */
	public EmailSenderBuilder withPatterns(Map<String, String> patterns)
	{
		return withParams(patterns);
	}

	/**
	 * The recipient of a themed mail: its address is added, and the mail addresses it by name.
	 */
	public EmailSenderBuilder withRecipient(EmailRecipient recipient)
	{
		this.recipient = recipient;
		return this;
	}

	/**
	 * Placeholders ("%NAME%") removed from a themed mail's body before its variables are filled.
	 */
	public EmailSenderBuilder withDocuments(Set<String> placeholders)
	{
		if (placeholders != null)
		{
			removedPlaceholders.addAll(placeholders);
		}
		return this;
	}

	/**
	 * The mail context of a themed mail: the id of the email group (of the workflow's context or
	 * of the portfolio) that gives it its look and texts.
	 */
	public EmailSenderBuilder withContextId(Long contextId)
	{
		this.contextId = contextId;
		return this;
	}

	public EmailSenderBuilder withSubject(String subject)
	{
		this.subject = subject;
		return this;
	}

	public EmailSenderBuilder withText(String text)
	{
		this.text = text;
		return this;
	}

	/**
	 * The body of a themed mail as HTML; it replaces a text set by {@link #withText}.
	 */
	public EmailSenderBuilder withHtml(String html)
	{
		this.html = html;
		return this;
	}

	/**
	 * Sets the variables of the custom patterns (each a JSON object of names and values, see
	 * {@link EmailPatternDao}).
	 */
	public EmailSenderBuilder withPatternList(List<String> patterns)
	{
		for (String pattern : patterns)
		{
			// A pattern that is not a JSON object throws out of this method. Later patterns
			// override earlier ones with the same name.
			for (Map.Entry<String, Object> entry : AbstractRestHandler.fromJson(pattern).entrySet())
			{
				setVariable(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().toString());
			}
		}
		return this;
	}

	/**
	 * The files attached to a themed mail (none when they are link only).
	 */
	public EmailSenderBuilder withAttachments(MailAttachments attachments)
	{
		this.attachments = attachments;
		return this;
	}

	/**
	 * The themed mail as it was sent (its message id, recipients and subject).
	 *
	 * @throws IllegalStateException if the mail was not sent
	 */
	public MailMessage build()
	{
		// messageId is set only by a successful themed send. After a plain template mail, this
		// still throws.
		if (messageId == null)
		{
			throw new IllegalStateException("The mail " + mailId + " was not sent.");
		}
		return new MailMessage(messageId, sentTo, sentSubject);
	}

	/**
	 * The Message-ID of the themed mail sent; null before it is sent.
	 */
	public String getMessageId()
	{
		return messageId;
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
		// Uses the request context bound to the current thread.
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
		// A copy, so recipients found for this send do not stay in the builder.
		List<String> to = new ArrayList<>(addresses);
		for (SecSignID recipient : recipients)
		{
			// One SecSign ID without an address aborts the whole mail before anything is sent.
			to.add(findAddress(recipient, connection));
		}
		if (themed)
		{
			sendThemed(to, context, connection);
			return;
		}
		MessageSource texts = context.getMessageSource(orgId);
		StringBuilder subject;
		StringBuilder body;
		try
		{
			// Both texts are looked up before any replacing, so a missing key sends nothing.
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

	private void sendThemed(List<String> to, RequestContext context, Connection connection) throws ConfigException
	{
		// The recipient's address comes after those added by to() and setRecipient.
		if (recipient != null && recipient.getEmailAddress() != null)
		{
			to.add(recipient.getEmailAddress());
		}
		EmailRecipient addressee = recipient;
		if (addressee == null)
		{
			addressee = new EmailRecipient();
			// Without a recipient, the mail is addressed to the first address. With no address at
			// all this is null, and sending then fails with 400 for lack of a recipient.
			addressee.setEmailAddress(to.isEmpty() ? null : to.get(0));
		}
		try
		{
			EMailGroup group = findGroup(context, connection);
			EMailTheme theme = EMailGroupDao.buildTheme(group, language, context, connection);
			// With a subject of its own, the template's subject is "" and the subject comes from
			// the replacements. For the body, html wins over text, and text over the template's.
			EmailTemplate template = EmailTemplate.of(mailId, subject != null ? "" : templateText(theme, true, context),
					html != null ? html : text != null ? text : templateText(theme, false, context));
			EmailHtmlBuilder.Replacements replacements = new EmailHtmlBuilder.Replacements(subject, variables, null, removedPlaceholders);
			RenderedEmail mail = EmailHtmlBuilder.build(template, options(template, context), group, addressee, replacements,
					EmailThemeResources::new, connection);
			// Link-only attachments send no files; the mail is then built without the mixed part.
			List<SignedContent> files = attachments == null || attachments.isLinkOnly() ? null : attachments;
			// messageId is assigned only if send returns, so a failed send leaves build()
			// throwing.
			messageId = (sender != null ? sender : new EmailSender(context.getConfiguration())).send(null, to, mail, files);
			// Set only after a successful send, like messageId.
			sentTo = to;
			sentSubject = mail.getSubject();
		}
		catch (PortalException | SQLException e)
		{
			throw new ConfigException("Cannot send the mail " + mailId + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The mail's email group ({@link #withContextId}), else the org's default group, else a group
	 * that has the org's default theme.
	 */
	private EMailGroup findGroup(RequestContext context, Connection connection) throws ConfigException, SQLException
	{
		EMailGroupDao dao = new EMailGroupDao(context, null);
		if (contextId != null)
		{
			// An explicit context id is looked up within the org, with no fallback to the default
			// group.
			return dao.getById(contextId, orgId, connection);
		}
		EMailGroup pattern = new EMailGroup();
		pattern.setOrgId(orgId);
		pattern.setDefaultGroup(Boolean.TRUE);
		List<EMailGroup> found = dao.find(pattern, connection);
		if (!found.isEmpty())
		{
			// If several groups are marked default, the first one found is used.
			return found.get(0);
		}
		// An unsaved group carrying only the org id; buildTheme then gives the org's default
		// theme.
		EMailGroup orgTheme = new EMailGroup();
		orgTheme.setOrgId(orgId);
		return orgTheme;
	}

	/**
	 * The subject or body of the mail: the theme's for an invitation or a reminder, else the
	 * message text "workflow.mail.&lt;id&gt;.subject" or ".body" (a workflow's mail), else
	 * "mail.&lt;id&gt;.subject" or ".body".
	 */
	private String templateText(EMailTheme theme, boolean isSubject, RequestContext context) throws ConfigException
	{
		if (mailId == EmailTypes.INVITATION)
		{
			// For an invitation the subject is the theme's title and the body its description.
			return isSubject ? theme.getTitle() : theme.getDescription();
		}
		if (mailId == EmailTypes.REMINDER)
		{
			// For a reminder the subject is the theme's owner text and the body its creator text.
			return isSubject ? theme.getOwner() : theme.getCreator();
		}
		String part = mailId + (isSubject ? ".subject" : ".body");
		MessageSource texts = context.getMessageSource(orgId);
		try
		{
			// A workflow's own text comes first; the general "mail." text is used only if it is
			// missing.
			return texts.getMessage("workflow.mail." + part, language);
		}
		catch (MissingResourceException e)
		{
			try
			{
				return texts.getMessage("mail." + part, language);
			}
			catch (MissingResourceException e2)
			{
				// The message names both keys, since both were tried.
				throw new ConfigException("The mail " + mailId + " has no text (workflow.mail." + part + ", mail." + part + ").", e2);
			}
		}
	}

	/**
	 * The options of the mail: for a workflow's mail those of the org's workflow settings.
	 */
	private EmailOptions options(EmailTemplate template, RequestContext context)
	{
		EmailOptions options = new EmailOptions(language);
		if (template instanceof WorkflowEmailTemplate)
		{
			try
			{
				WorkflowConf config = ServiceLocator.getService(WorkflowConfigService.class).getConfig(orgId);
				options.setShowSignerNames(config.isShowPrevNextSigner());
				options.setAttachDocuments(BooleanUtil.isTrue(config.getFinishMailAddDocuments()));
				options.setDownloadLinkEnabled(BooleanUtil.isTrue(config.getSendDownloadLink()));
			}
			catch (ConfigException e)
			{
				Log.error(e, "Cannot read the workflow settings of org " + orgId + " for the mail " + mailId);
			}
		}
		return options;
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
				// Across several profiles, the last non-null address found wins.
				email = profile.getEmailAddress() != null ? profile.getEmailAddress() : email;
			}
		}
		catch (SQLException e)
		{
			// Code 10 is a read failure; code 17 below means the profile has no address.
			throw new AuthException("Cannot read the profile of SecSign ID " + secSignId.getSecSignId() + ": " + e.getMessage(), 10, e);
		}
		if (email == null)
		{
			throw new AuthException("The user of SecSign ID " + secSignId.getSecSignId() + " has no e-mail address.", 17);
		}
		return email;
	}
}
