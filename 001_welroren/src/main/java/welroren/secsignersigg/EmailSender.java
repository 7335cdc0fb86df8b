package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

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
	 * The name the recipient is addressed by: the first and last name in the profile of the SecSign
	 * ID the recipient is named by; without them the recipient's name, or its e-mail address.
	 */
	public static String displayName(EmailRecipient recipient, Connection connection)
	{
		IdProfile profile = null;
		try
		{
			SecSignID secSignId = DaoFactory.getDao(SecSignIdDao2.class).findByName(recipient.getName(), null, false, connection);
			profile = secSignId == null ? null : DaoFactory.getDao(ProfileFactory.class).loadProfile(secSignId.getUserIdId(), connection);
		}
		catch (SQLException | ConfigException e)
		{
			Log.error(e, "Cannot read the profile of the mail recipient " + recipient.getName());
		}
		String fullName = profile == null ? "" : (StringUtils.nullToEmpty(profile.getFirstName()) + " " + StringUtils.nullToEmpty(profile.getLastName())).trim();
		if (!fullName.isEmpty())
		{
			return fullName;
		}
		return recipient.getName() != null ? recipient.getName() : recipient.getEmailAddress();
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
		MimeMessage message = new MimeMessage(session());
		try
		{
			message.setFrom(new InternetAddress(sender, true));
			List<InternetAddress> recipients = new ArrayList<>();
			for (String address : to)
			{
				recipients.add(new InternetAddress(address, true));
			}
			message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
		}
		catch (AddressException e)
		{
			throw new PortalException("Cannot send the mail '" + subject + "': " + e.getMessage(), 400, e);
		}
		catch (MessagingException e)
		{
			throw new PortalException("Cannot send the mail '" + subject + "': " + e.getMessage(), 500, e);
		}
		try
		{
			message.setSubject(subject, "UTF-8");
			message.setSentDate(new Date());
			message.setText(text == null ? "" : text, "UTF-8");
			Transport.send(message);
		}
		catch (MessagingException e)
		{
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
		properties.put("mail.smtp.connectiontimeout", "30000");
		properties.put("mail.smtp.timeout", "30000");
		String user = settings.getProperty(DefaultConfigValues.MAIL_SMTP_USER);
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
