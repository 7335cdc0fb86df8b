package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Part;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

/**
 * <p>Sends the server's mails through the SMTP server of the settings
 * ({@link DefaultConfigValues#MAIL_SMTP_HOST} and the keys beside it).
 */
public class EmailSender
{
	private final DefaultConfigValues settings;

	public EmailSender(DefaultConfigValues settings)
	{
		this.settings = settings;
	}

	/**
	 * Starts the template mail with the id, its texts in the language.
	 */
	public static EmailSenderBuilder create(int mailId, String language)
	{
		return new EmailSenderBuilder(mailId, language, null);
	}

	/**
	 * Starts the template mail with the id, its texts in the language of the SecSign ID (and of its
	 * org).
	 */
	public static EmailSenderBuilder create(int mailId, welroren.mobile.bo.SecSignID secSignId)
	{
		return new EmailSenderBuilder(mailId, secSignId.getLanguage(), secSignId.getOrgId());
	}

	/**
	 * Starts the themed HTML mail of the template (the mail id, see {@link EmailTypes}) for the
	 * org, its texts in the language (see {@link EmailSenderBuilder}).
	 */
	public static EmailSenderBuilder forTemplate(int templateId, String language, Long orgId)
	{
		return new EmailSenderBuilder(templateId, language, orgId).themed();
	}

	/**
	 * The name the recipient is addressed by: the first and last name in the profile of the SecSign
	 * ID the recipient is named by; without them the recipient's name, or its e-mail address.
	 */
	public static String displayName(EmailRecipient recipient, Connection connection)
	{
		IdProfile profile = null;
		try
		{
			// A failed lookup is only logged. The name then falls back to the recipient's name or
			// address, so building the mail never stops here.
			SecSignID secSignId = DaoFactory.getDao(SecSignIdDao2.class).findByName(recipient.getName(), null, false, connection);
			profile = secSignId == null ? null : DaoFactory.getDao(ProfileFactory.class).loadProfile(secSignId.getUserIdId(), connection);
		}
		catch (SQLException | ConfigException e)
		{
			Log.error(e, "Cannot read the profile of the mail recipient " + recipient.getName());
		}
		// Trimmed so that a single name has no stray space: "Ann" with no last name gives "Ann".
		// Both empty gives "", which falls through.
		String fullName = profile == null ? "" : (StringUtils.nullToEmpty(profile.getFirstName()) + " " + StringUtils.nullToEmpty(profile.getLastName())).trim();
		if (!fullName.isEmpty())
		{
			return fullName;
		}
		// A recipient known by address alone has no name and is addressed by the address. With
		// neither, the result is null.
		return recipient.getName() != null ? recipient.getName() : recipient.getEmailAddress();
	}

	/**
	 * Starts the template mail with the id, its texts those of the org in the default language.
	 */
	public static EmailSenderBuilder create(int mailId, Long orgId)
	{
		return new EmailSenderBuilder(mailId, null, orgId);
	}

	/**
	 * Sends a text mail.
	 *
	 * @param from the sender address; the settings' default sender if null
	 * @throws PortalException (400) if there is no sender or recipient, or an address is not
	 *         valid; (500) if the SMTP server cannot be reached or refuses the mail
	 */
	public void send(String from, List<String> to, String subject, String text) throws PortalException
	{
		MimeMessage message = newMessage(from, to, subject);
		try
		{
			// A null text is sent as an empty body, not refused.
			message.setText(text == null ? "" : text, "UTF-8");
		}
		catch (MessagingException e)
		{
			throw new PortalException("Cannot send the mail '" + subject + "': " + e.getMessage(), 500, e);
		}
		transmit(message, subject);
	}

	/**
	 * Sends an HTML mail built by {@link EmailHtmlBuilder}, with its logo as an inline part.
	 *
	 * @return the mail's Message-ID
	 * @throws PortalException as {@link #send(String, List, String, String)}
	 */
	public String send(String from, List<String> to, RenderedEmail mail) throws PortalException
	{
		return send(from, to, mail, null);
	}

	/**
	 * Sends an HTML mail built by {@link EmailHtmlBuilder}, with its logo as an inline part and the
	 * files (if any) attached.
	 *
	 * @return the mail's Message-ID
	 * @throws PortalException as {@link #send(String, List, String, String)}
	 */
	public String send(String from, List<String> to, RenderedEmail mail, List<SignedContent> attachments) throws PortalException
	{
		MimeMessage message = newMessage(from, to, mail.getSubject());
		try
		{
			// The logo sits in the "related" part with the HTML so the HTML can refer to it by its
			// Content-ID.
			MimeMultipart related = new MimeMultipart("related");
			MimeBodyPart html = new MimeBodyPart();
			html.setText(mail.getHtml(), "UTF-8", "html");
			related.addBodyPart(html);
			MailAttachment logo = mail.getLogo();
			if (logo != null)
			{
				MimeBodyPart image = new MimeBodyPart();
				image.setDataHandler(new DataHandler(new ByteArrayDataSource(logo.getData(), logo.getMimeType())));
				image.setContentID(logo.getContentId());
				image.setFileName(logo.getFileName());
				image.setDisposition(logo.isInline() ? Part.INLINE : Part.ATTACHMENT);
				related.addBodyPart(image);
			}
			// Without files the message is just the related part. With files it becomes mixed: the
			// related part first, then each file.
			if (attachments == null || attachments.isEmpty())
			{
				message.setContent(related);
			}
			else
			{
				MimeMultipart mixed = new MimeMultipart("mixed");
				MimeBodyPart body = new MimeBodyPart();
				body.setContent(related);
				mixed.addBodyPart(body);
				for (SignedContent file : attachments)
				{
					MimeBodyPart part = new MimeBodyPart();
					// Every file goes as application/octet-stream, whatever its real type.
					part.setDataHandler(new DataHandler(new ByteArrayDataSource(file.getContent(), "application/octet-stream")));
					part.setFileName(file.getName());
					part.setDisposition(Part.ATTACHMENT);
					mixed.addBodyPart(part);
				}
				message.setContent(mixed);
			}
		}
		catch (MessagingException e)
		{
			throw new PortalException("Cannot send the mail '" + mail.getSubject() + "': " + e.getMessage(), 500, e);
		}
		// Read only after sending: Transport.send saves the message, and that is when Jakarta Mail
		// assigns the Message-ID.
		transmit(message, mail.getSubject());
		try
		{
			return message.getMessageID();
		}
		catch (MessagingException e)
		{
			throw new PortalException("The mail '" + mail.getSubject() + "' has no Message-ID: " + e.getMessage(), 500, e);
		}
	}

	private MimeMessage newMessage(String from, List<String> to, String subject) throws PortalException
	{
		// Only null falls back to the default sender. An empty from is kept and refused with 400
		// below.
		String sender = from != null ? from : settings.getDefaultSenderAddress();
		if (sender == null || sender.isEmpty())
		{
			throw new PortalException("Cannot send the mail '" + subject + "': no sender address is set ("
					+ DefaultConfigValues.MAIL_SENDER_ADDRESS + ").", 400);
		}
		if (to == null || to.isEmpty())
		{
			throw new PortalException("Cannot send the mail '" + subject + "': it has no recipient.", 400);
		}
		// A new session per message, so changed SMTP settings apply to the next mail without a
		// restart.
		MimeMessage message = new MimeMessage(session());
		try
		{
			// Strict parsing, so a malformed address fails here with 400 rather than at the SMTP
			// server.
			message.setFrom(new InternetAddress(sender, true));
			List<InternetAddress> recipients = new ArrayList<>();
			for (String address : to)
			{
				recipients.add(new InternetAddress(address, true));
			}
			message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
		}
		catch (AddressException e)
		{
			throw new PortalException("Cannot send the mail '" + subject + "': " + e.getMessage(), 400, e);
		}
		catch (MessagingException e)
		{
			throw new PortalException("Cannot send the mail '" + subject + "': " + e.getMessage(), 500, e);
		}
		return message;
	}

	private void transmit(MimeMessage message, String subject) throws PortalException
	{
		try
		{
			Transport.send(message);
		}
		catch (MessagingException e)
		{
			// The message names the host but never the user or password.
			throw new PortalException("Cannot send the mail '" + subject + "' through " + settings.getProperty(DefaultConfigValues.MAIL_SMTP_HOST, "localhost")
					+ ": " + e.getMessage(), 500, e);
		}
	}

	private Session session()
	{
		Properties properties = new Properties();
		properties.put("mail.smtp.host", settings.getProperty(DefaultConfigValues.MAIL_SMTP_HOST, "localhost"));
		properties.put("mail.smtp.port", String.valueOf(settings.getIntProperty(DefaultConfigValues.MAIL_SMTP_PORT, 25)));
		properties.put("mail.smtp.starttls.enable", String.valueOf(settings.getBooleanProperty(DefaultConfigValues.MAIL_SMTP_STARTTLS, false)));
		// Both timeouts are in milliseconds. Without them Jakarta Mail waits without limit, so a
		// stalled server would block the sending thread.
		properties.put("mail.smtp.connectiontimeout", "30000");
		properties.put("mail.smtp.timeout", "30000");
		String user = settings.getProperty(DefaultConfigValues.MAIL_SMTP_USER);
		// Authentication is turned on only when a user is set. A missing password is then sent as
		// "".
		if (user == null || user.isEmpty())
		{
			return Session.getInstance(properties);
		}
		properties.put("mail.smtp.auth", "true");
		String password = settings.getProperty(DefaultConfigValues.MAIL_SMTP_PASSWORD, "");
		return Session.getInstance(properties, new Authenticator()
		{
			@Override
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(user, password);
			}
		});
	}
}
