package welroren.secsignersigg;

/**
 * <p>The recipient of a mail, as the mail's HTML is built for it ({@link EmailHtmlBuilder}): the
 * name it is addressed by ({@link EmailSender#displayName}), and the user group or contact
 * directory group it signs for. A workflow mails a member of a generic user group as such a
 * recipient, by its e-mail address alone.
 */
public class EmailRecipient extends MailRecipient
{
}
